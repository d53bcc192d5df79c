package callback;

public interface BooleanListener {
   void onToggle(boolean enabled);
}
