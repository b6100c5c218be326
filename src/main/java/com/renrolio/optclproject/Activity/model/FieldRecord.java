package com.renrolio.optclproject.Activity.model;

/**
 * A GP node row: name is the district id, value the block id, hint the node type id, format the
 * node name and category the node name id.
 */
public class FieldRecord {
  private String name;
  private String value;
  private String hint;
  private String format;
  private String category;

  public FieldRecord() {
  }

  public FieldRecord(String name, String value, String hint, String format, String category) {
    this.name = name;
    this.value = value;
    this.hint = hint;
    this.format = format;
    this.category = category;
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
