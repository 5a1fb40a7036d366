/*
 * Checks which customers a dpm_customerrange record covers, from its entry rows naming customers,
 * grades, groups, sales organisations or addresses, where a row flagged isremoved excludes. Each
 * test resets TestData and seeds one grade and one group. rows() builds a range from entry() rows,
 * save() stores a record, and object() with row() builds a record whose child rows must be added
 * before it is saved.
 */
package kd.drp.dpm.common;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class CustomerRangeUtilTest {

    private DynamicObject grade;
    private DynamicObject group;

    @BeforeEach
    void seed() {
        reset();
        grade = save("mdr_customergrade", "number", "G1");
        group = save("mdr_customergroup", "number", "GR1");
    }

    /**
     * The optional level is passed through unchanged; the tests pass "1" to count only rows that
     * name the customer directly.
     */
    private static boolean in(DynamicObject customer, DynamicObject range, String... level) {
        return CustomerRangeUtil.isCustomerInTheRange(customer.getPkValue(), range.getPkValue(), level);
    }

    @Test
    void parseCustomerRangeGivesExplicitCustomersAndThoseOfListedGradesOrGroups() {
        DynamicObject explicit = save("mdr_customer", "number", "C1");
        DynamicObject graded = save("mdr_customer", "number", "C2", "grade", grade);
        // A group is held in a custclassentity child row, so the customer is built unsaved, given
        // the row, and only then saved.
        DynamicObject grouped = object("mdr_customer", "number", "C3");
        row(grouped, "custclassentity", "customergroupid", group);
        save(grouped);
        DynamicObject removed = save("mdr_customer", "number", "C4");
        // C5 matches no row, so it must stay out of the parsed set.
        save("mdr_customer", "number", "C5");
        // C4 is named only in an isremoved row, so it is excluded rather than included.
        DynamicObject range = rows("dpm_customerrange", entry("customer", explicit), entry("customergrade", grade),
            entry("customergroup", group), entry("customer", removed, "isremoved", true));

        assertEquals(Set.of(explicit.getPkValue(), graded.getPkValue(), grouped.getPkValue()),
            CustomerRangeUtil.parseCustomerRange(range.getPkValue()));
    }

    @Test
    void aRangeIsEffectiveOnlyWithACustomerConditionEvenAnExclusion() {
        DynamicObject org = save("bos_org", "number", "O1");

        // A sales organisation alone does not make the range effective, and neither does an empty
        // range.
        assertFalse(CustomerRangeUtil.isCustomerRangeEfective(rows("dpm_customerrange", entry("saleorgid", org))));
        assertFalse(CustomerRangeUtil.isCustomerRangeEfective(rows("dpm_customerrange")));
        // An exclusion row still counts as a customer condition, so this range is effective.
        assertTrue(CustomerRangeUtil.isCustomerRangeEfective(
            rows("dpm_customerrange", entry("saleorgid", org), entry("customergrade", grade, "isremoved", true))));
    }

    @Test
    void anExclusionWinsOverAnInclusionWhateverTheEntryOrder() {
        DynamicObject excluded = save("mdr_customer", "number", "C1", "grade", grade);
        DynamicObject kept = save("mdr_customer", "number", "C2", "grade", grade);
        // Both customers carry the grade, and only C1 is also excluded.
        DynamicObject range = rows("dpm_customerrange", entry("customergrade", grade), entry("customer", excluded, "isremoved", true));

        assertFalse(in(excluded, range));
        assertTrue(in(kept, range));
    }

    @Test
    void byCustomerOnlyTheExplicitCustomerCountsAndItsExclusionWins() {
        DynamicObject customer = save("mdr_customer", "number", "C1", "grade", grade);
        DynamicObject byGrade = rows("dpm_customerrange", entry("customergrade", grade));
        DynamicObject named = rows("dpm_customerrange", entry("customer", customer));
        DynamicObject namedThenRemoved = rows("dpm_customerrange", entry("customer", customer), entry("customer", customer,
            "isremoved", true));

        assertTrue(in(customer, byGrade));
        // With level "1" the grade row no longer counts, so the customer drops out.
        assertFalse(in(customer, byGrade, "1"));
        assertTrue(in(customer, named, "1"));
        // Naming the customer and then excluding it leaves it out.
        assertFalse(in(customer, namedThenRemoved, "1"));
    }

    @Test
    void addressesMatchAgainstTheCustomersAreaChain() {
        DynamicObject province = save("bd_admindivision", "number", "P");
        DynamicObject city = save("bd_admindivision", "number", "C", "parent", province);
        DynamicObject otherCity = save("bd_admindivision", "number", "C2", "parent", province);
        DynamicObject area = save("bd_admindivision", "number", "A", "parent", city);
        DynamicObject customer = save("mdr_customer", "number", "C1", "area", area.getPkValue());
        DynamicObject noAddress = save("mdr_customer", "number", "C2");
        // its id's digits stand inside the chain's other ids
        DynamicObject digitsOfOthers = save("bd_admindivision", "id", 1L, "number", "P1");

        // The ids run from the area up through each parent to the province, joined by underscores.
        assertEquals(id(area) + "_" + id(city) + "_" + id(province),
            CustomerRangeUtil.getAddressIds(area.getPkValue()));
        // Every level named in the row matches the customer's chain.
        assertTrue(in(customer, rows("dpm_customerrange", entry("province", province, "city", city, "area", area))));
        // The province matches but the city does not, so one mismatched level fails the row.
        assertFalse(in(customer, rows("dpm_customerrange", entry("province", province, "city", otherCity))));
        // The expected false shows that whole ids are compared, not text within the joined chain.
        assertFalse(in(customer, rows("dpm_customerrange", entry("province", digitsOfOthers))));
        // A customer with no area never meets an address row.
        assertFalse(in(noAddress, rows("dpm_customerrange", entry("province", province))));
    }

    @Test
    void aSalesOrgMatchesTheCustomersBizgroupOrAnyOfItsSuperiors() {
        DynamicObject root = save("bos_org", "number", "R");
        DynamicObject middle = save("bos_org", "number", "M", "parent", root);
        DynamicObject branch = save("bos_org", "number", "B", "parent", middle);
        DynamicObject other = save("bos_org", "number", "X");
        DynamicObject customer = save("mdr_customer", "number", "C1", "bizgroup", branch);
        DynamicObject noBizgroup = save("mdr_customer", "number", "C2");

        // The chain runs branch, middle, root, so naming the customer's own bizgroup or any
        // superior matches, while an unrelated organisation does not.
        assertTrue(in(customer, rows("dpm_customerrange", entry("saleorgid", branch))));
        assertTrue(in(customer, rows("dpm_customerrange", entry("saleorgid", root))));
        assertFalse(in(customer, rows("dpm_customerrange", entry("saleorgid", other))));
        // A customer without a bizgroup meets no organisation row.
        assertFalse(in(noBizgroup, rows("dpm_customerrange", entry("saleorgid", root))));
    }

    @Test
    void manyRangesKeepOnlyThoseTheCustomerMeets() {
        DynamicObject customer = object("mdr_customer", "number", "C1", "grade", grade);
        row(customer, "custclassentity", "customergroupid", group);
        save(customer);
        DynamicObject byGroup = rows("dpm_customerrange", entry("customergroup", group));
        DynamicObject excluding = rows("dpm_customerrange", entry("customergroup", group),
            entry("customergrade", grade, "isremoved", true));
        DynamicObject otherGrade = rows("dpm_customerrange", entry("customergrade", save("mdr_customergrade", "number", "G2")));

        // The set overload returns only the range ids the customer meets: the exclusion of its
        // grade removes it from the second range even though its group is included, and the third
        // names another grade.
        assertEquals(Set.of(byGroup.getPkValue()), CustomerRangeUtil.isCustomerInTheRange(customer.getPkValue(),
            Set.of(byGroup.getPkValue(), excluding.getPkValue(), otherGrade.getPkValue())));
    }
}
