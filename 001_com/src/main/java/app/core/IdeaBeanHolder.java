/*
 * Accumulates pages of OthersIdea items alongside a separately set total.
 */
package app.core;

import com.torbedor.iReader.idea.bean.OthersIdea;

import java.util.ArrayList;

public class IdeaBeanHolder {

    private ArrayList<OthersIdea> ideaBeans = new ArrayList<>();

    private int total;

    public ArrayList<OthersIdea> getIdeaBeanList(){
        return ideaBeans;
    }

    public int getTotal() {
        return total;
    }

    public void setServerIdeaData(ArrayList<OthersIdea> ideas) {
        // An empty list is replaced by the caller's list itself, so later pages are appended into
        // that list. A null argument on a non-empty list makes addAll throw.
        if (ideaBeans == null || ideaBeans.size() == 0) {
            ideaBeans = ideas;
        } else {
            ideaBeans.addAll(ideas);
        }
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
