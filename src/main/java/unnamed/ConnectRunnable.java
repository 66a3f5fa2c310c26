/*
 * Two-stage task that loads a WordScorer for a language and installs it into a
 * CandidateDictionary. Mode 0 builds the scorer on whatever thread runs it, then posts a mode 1
 * copy to owner.handler. Mode 1 checks, under the owner's lock, that the owner is still open, its
 * generation is unchanged and the condition holds, and then either installs the scorer as
 * cachedSession or closes it. The replaced session is closed after the lock is released, and
 * owner.callback runs only when a new session was installed.
 */
package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

public final class ConnectRunnable implements Runnable {
   /**
    * 0 means build the scorer and any other value means install it; the type stored in payload
    * follows from this.
    */
   public final int mode;
   public final CandidateDictionary owner;
   public final Object payload;
   /**
    * Generation of the owner when the request started; mode 1 drops the result if owner.generation
    * has moved on, so a request tagged 3 is discarded once the owner is at 4.
    */
   public final int generation;
   public final InputReadyCondition condition;

   public ConnectRunnable(CandidateDictionary owner, WordScorer session, KeyboardLanguage language, int generation, InputReadyCondition condition) {
      this.mode = 1;
      this.owner = owner;
      this.payload = session;
      this.generation = generation;
      this.condition = condition;
   }

    public ConnectRunnable(CandidateDictionary owner, KeyboardLanguage language, int generation, InputReadyCondition condition) {
      this.mode = 0;
      this.owner = owner;
      this.payload = language;
      this.generation = generation;
      this.condition = condition;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
             // Build the session off the main thread, then hand it over on the handler.
             final CandidateDictionary owner = this.owner;
             final KeyboardLanguage language = (KeyboardLanguage) this.payload;
             int generation = this.generation;
             final InputReadyCondition condition = this.condition;
             WordScorer session = new WordScorer(owner.appContext, language);
             // The posted task carries the same generation and condition, so the staleness check
             // sees the values from the original request.
             owner.handler.post(new ConnectRunnable(owner, session, language, generation, condition));
             return;
         }
         default: {
             final CandidateDictionary owner = this.owner;
             final WordScorer session = (WordScorer) this.payload;

             int generation = this.generation;
             final InputReadyCondition condition = this.condition;
             WordScorer previous;
             synchronized (owner) {
                 // Discard the session if the owner was closed or a newer request started.
                 if (owner.closed || generation != owner.generation || !condition.getAsBoolean()) {
                     PlaceDictionary contextHelper = session.places;
                     if (contextHelper != null) {
                         contextHelper.close();
                     }

                     SQLiteOpenHelper learnedWordStore = session.repository;
                     if (learnedWordStore != null) {
                         learnedWordStore.close();
                     }

                     return;
                 }

                 // Swapping the session and clearing pendingRequest in one locked step means other
                 // code synchronized on the owner never sees a half-installed session.
                 previous = owner.cachedSession;
                 owner.cachedSession = session;
                 owner.pendingRequest = null;
             }

             if (previous != null) {
                 PlaceDictionary contextHelper = previous.places;
                 if (contextHelper != null) {
                     contextHelper.close();
                 }

                 SQLiteOpenHelper learnedWordStore = previous.repository;
                 if (learnedWordStore != null) {
                     learnedWordStore.close();
                 }
             }

             // Runs only after the swap, so the callback can read the new cachedSession.
             owner.callback.run();
             return;
         }
      }
   }
}
