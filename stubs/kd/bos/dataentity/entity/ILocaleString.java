// Stand-in for the kd.bos platform: a text in the current locale (one locale here).
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
