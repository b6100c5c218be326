package com.renrolio.optclproject.Activity.model;

/**
 * A GP node row: name is the district id, value the block id, hint the node type id, format the
 * node name and category the node name id.
 */
public class FieldRecord extends FieldTriple {
    private String format;
    private String category;

    public FieldRecord() {
    }

    public FieldRecord(String name, String value, String hint, String format, String category) {
        super(name, value, hint);
        this.format = format;
        this.category = category;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
