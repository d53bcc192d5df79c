/*
 * Keeps one process-wide sleep countdown through a singleton that holds at most one
 * CountDownTimer. A caller sets the remaining milliseconds and book id, then starts the countdown,
 * or uses startCountdownFor to do both steps at once. Each tick stores the remaining time and
 * forwards it to every registered listener. On finish, the remaining time is zeroed and listeners
 * are told.
 */
package com.torbedor.iReader.voice.media;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

// 睡眠定时器
public class VoiceTimerManager {
   private CountDownTimer timer;//倒计时
   public boolean running;//是否在计时
   /**
    * Updated on every tick, zeroed on finish or reset, and left unchanged by cancelClock.
    */
   private long clockingTime;//倒计时剩余毫秒数
   private List<SleepTimerListener> listeners = new ArrayList<SleepTimerListener>();// 计时回调
   private static VoiceTimerManager instance = new VoiceTimerManager();

   /**
    * 0 means no book, and matchesBookId then returns false for every id.
    */
   private long bookId; // 计时对应的书籍id

   public static VoiceTimerManager getInstance() {
       return instance;
   }

   private VoiceTimerManager() {
   }
   public void setClockingTime(long clockingTime) {
        this.clockingTime = clockingTime;
   }
   public void setBookId(long bookId) {
        this.bookId = bookId;
    }
   public void addListener(SleepTimerListener listener) {
	   if (listener != null) {
		   listeners.add(listener);
       }
   }
   
   public void removeListener(SleepTimerListener listener) {
       if (listener != null) {
           listeners.remove(listener);
       }
   }
   
   /**
    * Restarts from the stored clockingTime, so after cancelClock the countdown resumes from the
    * last tick value.
    */
   public void startCountdown() {
       if (timer != null) {
           timer.cancel();
       }
       // running becomes true even when clockingTime is zero or less and no timer is created.
       running = true;

       if (clockingTime > 0) {
           // Ticks every 1000 ms; for example, 60000 gives roughly one tick per second, with
           // clockingTime falling toward 0.
           timer = new CountDownTimer(clockingTime, 1000) {
               @Override
               public void onFinish() {
                  running = false;
                  clockingTime = 0;
                  for (int i = 0; i < listeners.size(); i++) {//定时到了回调所有监听者
                       listeners.get(i).clockTimerFinish();
                   }
               }

               @Override
               public void onTick(long millisUntilFinished) {
            	   clockingTime = millisUntilFinished;
                   for (int i = 0; i < listeners.size(); i++) {
                	   listeners.get(i).clockTimer(millisUntilFinished);
                   }
               }
           }.start();
       }

   }
   
   public long getClockingTime() {
       return clockingTime;
   }
   // 是否为当前计时对应的书籍
   public boolean matchesBookId(long bookId) {
       return this.bookId != 0 && this.bookId == bookId;
   }

   // 是否还有剩余时间
   public boolean isClocking() {
       return clockingTime > 0;
   }
   
   public void cancelClock() {
       // Unlike reset, keeps clockingTime, so isClocking can stay true after a cancel.
       running = false;
       if(timer != null) {
           timer.cancel();
       }
   }
   
   public void reset() {
       running = false;
       clockingTime = 0;
       if (timer != null) {
           timer.cancel();
       }
   }
   
   /**
    * Any earlier timer is cancelled first, so only one countdown ever calls the listeners.
    */
   public void startCountdownFor(long clockingTime) {
        if (timer != null) {
            timer.cancel();
        }
        running = true;
        this.clockingTime = clockingTime;
        if (this.clockingTime > 0) {
            timer = new CountDownTimer(this.clockingTime, 1000) {
                @Override
                public void onFinish() {
                    running = false;
                    VoiceTimerManager.this.clockingTime = 0;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).clockTimerFinish();
                     }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    VoiceTimerManager.this.clockingTime = millisUntilFinished;
                    VoiceTimerManager.this.clockingTime = millisUntilFinished;
                    for (int i = 0; i < listeners.size(); i++) {
                         listeners.get(i).clockTimer(millisUntilFinished);
                     }
                 }
            }.start();
        }
    }
   
   public static interface SleepTimerListener {
      public void clockTimerFinish();
      public void clockTimer(long millisUntilFinished);
   }

   public boolean flag =false;
}
