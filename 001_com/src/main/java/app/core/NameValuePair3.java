package app.core;

/**
 * Name/value pair ordered by name, then by value. Both fields must be non-null for equals,
 * hashCode and compareTo.
 */
public class NameValuePair3 implements Comparable<NameValuePair3> {
   private final String name;
   private final String value;

   public NameValuePair3(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public boolean equals(Object o) {
      if (o == null) {
         return false;
      } else if (o == this) {
         return true;
      } else if (!(o instanceof NameValuePair3)) {
         return false;
      } else {
         NameValuePair3 other = (NameValuePair3) o;
         return other.name.equals(this.name) && other.value.equals(this.value);
      }
   }

   public int hashCode() {
      // Equal pairs have equal name and value, so the sum of their hashes matches.
      return this.name.hashCode() + this.value.hashCode();
   }

   public int compareTo(NameValuePair3 other) {
      int result = this.name.compareTo(other.name);
      if (result == 0) {
         result = this.value.compareTo(other.value);
      }

      return result;
   }

   /** "name=value" as it is, not encoded. */
   public String toPairString() {
      return this.name.concat("=").concat(this.value);
   }

   public String toEncodedString() {
      // Yields "name=value", with each side passed through UrlCodec.encode.
      return UrlCodec.encode(this.name).concat("=").concat(UrlCodec.encode(this.value));
   }
}
