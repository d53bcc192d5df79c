/*
 * Getter-only view of a book's metadata: cover, language, description, version, bibliographic
 * fields, tags, page count, status and sort position.
 */
package app.core;

public interface BookMetaInfo {

	String getCoverUrl();

	String getLanguage();

	String getDescription();

	@Deprecated
	long getLastModified();

	int getVersion();

	String getTitle();

	String getAuthor();

	String getPublisher();

	String getIsbn();

	String getTags();

	int getPageCount();

	int getStatus();

	int getSortIndex();

}
