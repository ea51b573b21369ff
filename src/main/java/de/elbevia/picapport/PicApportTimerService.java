/*
 * Runs one background thread that ticks about once a second and fires hourly, per-minute and
 * ten-second tasks for the application. The minute task queues a crawler run and a mail fetch at
 * intervals read once from the properties. It skips these while such a job is already running. It
 * also drops inactive web API sessions when the web API is on. The ten-second task detects that
 * local midnight has passed, resets daily state and may queue the crawler. start registers the
 * static instance and starts the thread; stopTimer stops it, waits for it, and clears the instance
 * so a new service can be built.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.server.PicApportWebApiException;
import de.elbevia.picapport.server.PicApportWebApiSessionManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;

/**
 * PicApportTimerService
 */
public class PicApportTimerService
{
   // singleton
   private static volatile PicApportTimerService instance;

   /**
    * Set by start before the thread begins; the crawler and mail checks query it.
    */
   private PicApport picApport;
   private TimerThread timerThread;
   /**
    * False until the first onceADay, which therefore never starts the crawler right after startup.
    */
   private boolean onceADayHasbeenExecuted = false;

   /**
    * Constructor PicApportTimerService
    */
   public PicApportTimerService()
   {
      // Only an instance already registered by start blocks construction; construction alone does
      // not register.
      if (instance != null)
      {
         throw new RuntimeException("Only one instance allowed.");
      }
   }

   /**
    * singleton
    * @param newInstance
    */
   private static void setInstance(PicApportTimerService newInstance)
   {
      // Only the first registration wins.
      if (instance == null)
      {
         instance = newInstance;
      }
   }

   /**
    * stopTimer
    */
   static public void stopTimer()
   {
      if (instance != null)
      {
         // stop waits for the thread before the instance is cleared.
         instance.stop();
         instance = null;
      }
      else
      {
         if (GenLog.isTracelevel(4))
         {
            GenLog.dumpErrorMessage("PicApportTimerService not initialized.");
         }
      }
   }

   /**
    * start
    * @param picApport 
    */
   public void start(PicApport picApport)
   {
      PicApportTimerService.setInstance(this);
      // Assigned before the thread starts, so the thread never sees it unset.
      this.picApport = picApport;
      this.timerThread = new TimerThread();
      timerThread.start();
   }

   /**
    * stop
    */
   private void stop()
   {
      if (timerThread != null)
      {
         timerThread.stop();
      }
   }

   /** 
    * TimerThread
    */
   private class TimerThread implements Runnable
   {
      /**
       * Null means never started or already stopped; start relies on this.
       */
      private volatile Thread thread = null;

      // Local flag signalling that this thread should stop.
      private volatile boolean bMustTerminate = false;

      /**
       * Minute counters since the last queued command, compared with intervals read once when the
       * thread object is built.
       */
      private int minuteCounterForRescan = 0;
      private int robotRescanInMinutes = 0;
      private int minuteCounterForMailRescan = 0;
      private int mailRescanInMinutes = 0;
      private long nextNewDayInMillis = 0;

      /**
       * Constructor TimerThread
       */
      public TimerThread()
      {
         // Helper for automatic robot restart
         this.robotRescanInMinutes = PicApportProperties.getInstance().getRobotRescanInMinutes();

         // Helper for mail check
         this.mailRescanInMinutes = PicApportProperties.getInstance().getMailRescanInMinutes();
      } // TimerThread

      /**
       * @return true if the thread is interrupted or asked to terminate
       */
      private final boolean mustTerminate()
      {
         return thread.isInterrupted() || bMustTerminate;
      }

      /**
       * run
       * @see java.lang.Runnable#run()
       */
      public void run()
      {
         // Any other throwable is logged and doWork starts again, which restarts its tick count at
         // 1.
         while (!mustTerminate())
         {
            try
            {
               // Runs the timer loop until termination.
               doWork();
            }
            catch (InterruptedException iex)
            {
               // Programmed thread termination.
               // Simply exit the loop as we're supposed to terminate.
               break;
            }
            catch (Throwable tall)
            {
               GenLog.dumpException(tall);
               // Continue with next loop.
            }
         }

         GenLog.dumpInfoMessage("PicApportTimerService.TimerThread terminated");
      }

      /**
       * start 
       */
      public void start()
      {
         if (this.thread == null)
         {
            // The name identifies the thread in logs and thread dumps.
            this.thread = new Thread(this, "PicApportTimerService.TimerThread");
            this.thread.start();
         }
      }

      /**
       * stop
       */
      public void stop()
      {
         try
         {
            if (this.thread != null)
            {
               // The flag is set before the interrupt so the loop ends even if the interrupt is
               // consumed elsewhere; the interrupt wakes Thread.sleep in doWork, whose
               // InterruptedException ends run.
               this.bMustTerminate = true;
               this.thread.interrupt();
               // Waits at most 30 seconds for the loop to finish.
               this.thread.join(30000);
            }
         }
         catch (InterruptedException iex)
         {
            // terminate anyway
         }
         catch (Exception e)
         {
            GenLog.dumpException(e);
         }
         finally
         {
            // Cleared even after a timed-out join, so a later start can create a fresh thread.
            this.thread = null;
         }
      }

      /**
       * @see java.lang.Object#finalize()
       */
      @Override
      protected void finalize() throws Throwable
      {
         stop();
         super.finalize();
      }

      /**
       * doWork
       * @throws InterruptedException 
       */
      public void doWork() throws InterruptedException
      {
         // Timer interval in ms
         long sleepTime = 1000;
         // Counts seconds from 1, so the first ten-second task runs at tick 10.
         int timerTicks = 1;
         for (;;)
         {
            if (mustTerminate())
            {
               break;
            }

            try
            {
               everySecond();
               // The largest interval is tested first because 3600 is also a multiple of 60 and
               // 10; the else-if chain runs each task at most once per tick, e.g. tick 120 runs
               // the ten-second and minute tasks, tick 3600 runs all three.
               if (timerTicks % 3600 == 0)
               {
                  everyTenSeconds();
                  everyMinute();
                  everyHour();
               }
               else if (timerTicks % 60 == 0)
               {
                  everyTenSeconds();
                  everyMinute();
               }
               else if (timerTicks % 10 == 0)
               {
                  everyTenSeconds();
               }

            }
            catch (Exception e)
            {
               if (GenLog.isTracelevel(4))
               {
                  GenLog.dumpException(e);
               }
               else
               {
                  GenLog.dumpExceptionError("PicApportTimerService.TimerThread.doWork", e);
               }
            }
            // The sleep does not subtract task time, so ticks run slightly slower than wall-clock
            // seconds.
            Thread.sleep(sleepTime);
            timerTicks++;
         }
      }

      /**
       * tasks that run after every hour 
       */
      private void everyHour()
      {
      }

      /**
       * tasks that run after every minute
       */
      private void everyMinute()
      {
         checkForCrawler();
         checkForNewMails();

         //WebApi Stuff
         if (PicApportProperties.getInstance().isWebApiEnabled())
         {
            try
            {
               PicApportWebApiSessionManager secMgr = PicApportWebApiSessionManager.getInstance();
               secMgr.removeInactiveSessions();
            }
            catch (PicApportWebApiException e)
            {
               //just log 
               if (GenLog.isTracelevel(4))
               {
                  GenLog.dumpException(e);
               }
            }
         }

      }

      /**
       * helper für automatischen rescan
       */
      private void checkForCrawler()
      {
         // The counter is reset only when the crawler is actually queued; while a crawl or
         // database work is running it keeps growing, so the check repeats every later minute; an
         // interval of zero or less fires every minute.
         minuteCounterForRescan++;
         if (minuteCounterForRescan >= robotRescanInMinutes)
         {
            // check for !! running Crawler or DB activities !!!
            if (!picApport.isCrawlerRunning() && !DbWorker.hasRunningWorkers())
            {
               minuteCounterForRescan = 0;
               PicApportCmdQueue.executeCommand("startcrawler silent");
            }
         }
      }

      /**
       * helper for automatic mail check
       */
      private void checkForNewMails()
      {
         // Same scheme as the crawler: reset only when the fetch is queued, otherwise retried each
         // later minute.
         minuteCounterForMailRescan++;
         if (minuteCounterForMailRescan >= mailRescanInMinutes)
         {
            // only if fetchmail is not already running
            if (!picApport.isFetchmailRunning())
            {
               minuteCounterForMailRescan = 0;
               PicApportCmdQueue.executeCommand("startfetchmail");
            }
         }
      }

      /**
       * tasks that run after every 10 seconds
       */
      private void everyTenSeconds()
      {
         // start a new day once midnight has passed
         if (System.currentTimeMillis() > nextNewDayInMillis)
         {
            // nextNewDayInMillis starts at 0, so the first check, about ten seconds after start,
            // runs onceADay at once.
            onceADay();
         }
      }

      /**
        * tasks that run after every second
       */
      private void everySecond()
      {
      }

      /**
       * function that runs once a day after midnight, and first after start
       */
      private void onceADay()
      {
         // The next midnight is set first, so an exception later in this method still fires only
         // once per day.
         updateNextNewDay();

         boolean isCrawlerNeeded = false;
         String info = "";
         // The crawler is queued only on real midnight runs, never on the first run after startup.
         if (onceADayHasbeenExecuted && PicApportProperties.getInstance().shouldRunCrawlerAtMidnight())
         {
            info = "(with crawler) ";
            isCrawlerNeeded = true;
         }
         GenLog.dumpMessage("****** PicApport starts a new day " + info + "at " + (new GenDate()).toTimestampString());

         PicApportStatus.getInstance().clearSlii();
         PicApportPhotoSyncManager.getInstance().updateCurrentDateMarker();

         onceADayHasbeenExecuted = true;

         if (isCrawlerNeeded)
         {
            PicApportCmdQueue.executeCommand("startcrawler silent");
         }
      }

      private void updateNextNewDay()
      {
         try
         {
            // Uses the system zone's offset at this instant, so the computed midnight is local
            // time.
            ZoneOffset zoneOffset = ZoneOffset.systemDefault().getRules().getOffset(Instant.now());
            // Start of tomorrow in epoch milliseconds, e.g. any time on one day yields 00:00 of
            // the next day.
            nextNewDayInMillis = LocalDate.now(zoneOffset).plusDays(1).atStartOfDay(zoneOffset).toInstant().toEpochMilli();
            if (GenLog.isTracelevel(4))
            {
               GenLog.dumpDebugMessage("PicApportTimerService.TimerThread.updateNextNewDay:" + new GenDate(new Date(nextNewDayInMillis)).toTimestampString());
            }
         }
         catch (Exception e)
         {
            GenLog.dumpException(e);
            // Long.MAX_VALUE means the ten-second check never fires again.
            nextNewDayInMillis = Long.MAX_VALUE;
         }

      }
   }
}
