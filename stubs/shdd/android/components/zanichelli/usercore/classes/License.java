// Stands in for a licence of the user-core service (shdd.android.components, not published): the book's ISBN.
package shdd.android.components.zanichelli.usercore.classes;

public class License {
    public final String isbn;

    public License(String isbn) {
        this.isbn = isbn;
    }
}
