package com.renrolio.optclproject.Activity.model;

/**
 * A link row: name is the link id, value the block (mandal) id, hint the link name.
 */
public class FieldTriple {
    private String name;
    private String value;
    private String hint;

    public FieldTriple() {
    }

    public FieldTriple(String name, String value, String hint) {
        this.name = name;
        this.value = value;
        this.hint = hint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
