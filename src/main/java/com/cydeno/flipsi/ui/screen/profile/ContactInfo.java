/*
 * Holds one contact entry: its position, value, label and an optional ContactType. The selected
 * flag is the only field that can change after construction. The three-argument constructor leaves
 * the type null, so callers of getContactType must handle null.
 */
package com.cydeno.flipsi.ui.screen.profile;

public class ContactInfo {

    private int position;
    private String value;
    private String label;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;

    private ContactType contactType;

    public enum ContactType {
        PHONE, SKYPE, VIBER, LINK, EMAIL
    }

    public ContactInfo(int position, String value, String label) {
        this(position, value, label, null);
    }

    public ContactInfo(int position, String value, String label, ContactType contactType) {
        this.position = position;
        this.value = value;
        this.label = label;
        this.contactType = contactType;
    }

    public int getPosition() {
        return position;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ContactType getContactType() {
        return contactType;
    }
}
