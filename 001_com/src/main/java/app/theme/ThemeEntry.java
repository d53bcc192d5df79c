/*
 * Sortable theme record; compareTo puts entries in ascending order by the order field.
 */
package app.theme;

public class ThemeEntry implements Comparable<ThemeEntry> {
	public String id;
	public String title;
	public String path;
	public int order;

	public int compareTo(ThemeEntry t) {
		return order - t.order;
	}
}
