package callback;

public interface RangeListener {
   void onRangeEnd(int first, int second, int third);

   void onRangeStart(int first, int second, int third);
}
