package app.core;

public interface RequestHandler2 {
   void handle(RequestHandler2.Request request);

   public static final class Request {
      /**
       * The constructor value is not stored; a Request carries no state.
       */
      public Request(String value) {
      }
   }
}
