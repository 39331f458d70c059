package com.welvelia.android.tv.e.options;

/**
 * Runs release() on its own thread; set manager before start().
 */
class EpgSyncManager$1 extends Thread {
   EpgSyncManager manager;
   
   @Override
   public void run() {
    this.manager.release();
   }
  }
