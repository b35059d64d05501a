/*
 * Mutable pair of two strings, set by the constructor or the setters and returned unchanged.
 * equals and hashCode are not overridden, so two pairs holding the same strings still count as
 * different objects in collections.
 */
package selsavan.reader.entity;

public class StringPair {

    private String first;
    private String second;

    public StringPair() {
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }
    
    public void setFirst(String first) {
        this.first = first;
    }
    
    public String getSecond() {
        return second;
    }
    
    public void setSecond(String second) {
        this.second = second;
    }

}
