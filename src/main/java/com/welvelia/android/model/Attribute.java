/*
 * Carries a named string value plus order, count and size numbers, and compares by all five
 * fields, so two separately built attributes with the same contents are equal and hash alike.
 */
package com.welvelia.android.model;

import java.io.Serializable;

public class Attribute implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The name of the attribute. */
    private String name;

    /** The value of the attribute. */
    private String value;

    private int order;

    private int count;

    private int size;

    public void setName(String p_name) {
        this.name = p_name;
    }

    public void setOrder(int p_order) {
        this.order = p_order;
    }

    public void setCount(int p_count) {
        this.count = p_count;
    }

    public void setSize(int p_size) {
        this.size = p_size;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String p_value) {
        this.value = p_value;
    }

    @Override
    public int hashCode() {
        // Folds size, count, name, value and order in turn with the multiplier 31, a null string
        // adding 0; with every field zero or null the result is 31^5 = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.size;
        result = prime * result + this.count;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
        result = prime * result + this.order;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof keeps a subclass from ever equaling an
        // Attribute, so equality stays symmetric.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        // Checks the same five fields that hashCode uses, so equal attributes always share a hash
        // code.
        final Attribute other = (Attribute) obj;
        if (this.size != other.size) {
            return false;
        }
        if (this.count != other.count) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!this.value.equals(other.value)) {
            return false;
        }
        if (this.order != other.order) {
            return false;
        }
        return true;
    }
}
