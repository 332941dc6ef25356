/*
 * Holds one bank entry: name, image URL, interest and id, all as unchecked strings.
 */
package in.solbetia.bikeprice;

public class BankItem {
    String name;
    String imageUrl;
    String interest;
    String id;

    public BankItem(String name, String imageUrl, String interest, String id) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.interest = interest;
        this.id = id;
    }
}
