/*
 * Keeps an ordered list of name/value pairs and joins them into a URL-encoded query string.
 * NameValuePair is the pair type, and it compares pairs by their contents.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class QueryBuilder {
    public final List<NameValuePair> params;
    
    public QueryBuilder(int initialCapacity) {
        params = new ArrayList<NameValuePair>(initialCapacity);
    }
    
    /**
     * Pairs are joined in list order with & between them, and each name and value is encoded as
     * UTF-8. For example, ("a b","x&y") and ("c","1") give "a+b=x%26y&c=1", and an empty list
     * gives "".
     */
    public String toQueryString() {
        StringBuilder result = new StringBuilder();
        
        for (NameValuePair param : params) {
            if (result.length() > 0)
                result.append("&");
            try {
                result.append(URLEncoder.encode(param.name, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(param.value, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }
        }

        return result.toString();
    }

    public static class NameValuePair {

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String name;
        public String value;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            // The classes must match exactly, so an instance of a subclass is never equal to a
            // NameValuePair.
            if (NameValuePair.class != o.getClass()) {
                return false;
            }
            NameValuePair that = (NameValuePair) o;

            // Two null names count as equal, and two null values are treated the same way below.
            if (this.name == null) {
                if (that.name != null) {
                    return false;
                }
            } else if (!this.name.equals(that.name)) {
                return false;
            }

            if (this.value == null) {
                if (that.value != null) {
                    return false;
                }
            } else if (!this.value.equals(that.value)) {
                return false;
            }

            return true;
        }

        /**
         * Returns a hash code based on the name and value.
         *
         * @see #equals(Object)
         */
        @Override
        public int hashCode() {
            // Both fields feed the hash and a null counts as 0, which keeps it consistent with
            // equals. For example, two null fields give (0 + 31) * 31 = 961.
            int hash = ((this.name == null ? 0 : this.name.hashCode()) + 31) * 31;
            hash += (this.value == null ? 0 : this.value.hashCode());
            return hash;
        }

        @Override
        public String toString() {
            return "BasicNameValuePair [name=" + this.name + ", value=" + this.value + "]";
        }
    }
}
