// Stand-in for the kd.bos platform: names the database a statement goes to (there is one here).
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
