/*
 * Carries the header text, author and optional gift into buildPatchItem; a null gift selects the
 * template without a gift.
 */
package com.torbedor.iReader.chapgift;

public class ChapGiftParams {

    public String defaultDesc;
    public ChapGiftResponse.AuthorInfo author;
    public ChapGiftResponse.ReceivedGift gift;

    public ChapGiftParams(String defaultDesc, ChapGiftResponse.AuthorInfo author, ChapGiftResponse.ReceivedGift gift) {

        this.defaultDesc = defaultDesc;
        this.author = author;
        this.gift = gift;
    }
}
