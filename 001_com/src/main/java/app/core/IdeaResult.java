package app.core;

import com.torbedor.iReader.idea.bean.OthersIdea;

import java.util.ArrayList;
import java.util.HashMap;

/** One page of other readers' ideas of a chapter: the total and the ideas by percent group. */
public class IdeaResult {

    private HashMap<Double, ArrayList<OthersIdea>> ideaBeans = new HashMap<>();

    private int total;

    public HashMap<Double, ArrayList<OthersIdea>> getIdeaBeanList() {
        return ideaBeans;
    }

    public int getTotal() {
        return total;
    }

    public void setServerIdeaData(HashMap<Double, ArrayList<OthersIdea>> ideas) {
        ideaBeans = ideas;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
