/*
 * Name/value query parameter that orders by name then value, so sorted lists keep same-named
 * entries together. Equality needs both parts to match, and it renders as raw or encoded
 * "name=value".
 */
package app.core;

public class UrlQueryParam implements Comparable<UrlQueryParam> {
   private final String name;
   private final String value;

   public UrlQueryParam(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public boolean equals(Object o) {
      if (o == null) {
         return false;
      } else if (o == this) {
         return true;
      } else if (!(o instanceof UrlQueryParam)) {
         return false;
      } else {
         UrlQueryParam other = (UrlQueryParam) o;
         return other.name.equals(this.name) && other.value.equals(this.value);
      }
   }

   public int hashCode() {
      // Summing both hashes stays consistent with equals; name and value must be non-null here and
      // in equals and compareTo.
      return this.name.hashCode() + this.value.hashCode();
   }

   public int compareTo(UrlQueryParam other) {
      // ("a","z") sorts before ("b","a"), and ("a","1") before ("a","2").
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
      // Each side is encoded separately, so the joining "=" itself is never encoded.
      return UrlCodec.encode(this.name).concat("=").concat(UrlCodec.encode(this.value));
   }
}
