/*
 * Handles a click for the enclosing MBridgeVideoView by first recording a click source on its b_3
 * field, then choosing one of two MBridgeVideoView static handlers according to b_3's reward
 * template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class MBridgeVideoView$12$1 extends a_2 {
   /**
    * Gives access to the MBridgeVideoView instance through its this$0 field.
    */
   final MBridgeVideoView$12 outer;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      this.outer = outer;
   }

   @Override
   protected final void onNoDoubleClick(View v) {
      // Click source: 1 when a text view was clicked, 2 otherwise
      if (v instanceof TextView) {
         this.outer.this$0.b_3.setTriggerClickSource(1);
      } else {
         this.outer.this$0.b_3.setTriggerClickSource(2);
      }

      // Template mode 902 takes its own click path
      if(this.outer.this$0.b_3.getRewardTemplateMode() != null && this.outer.this$0.b_3.getRewardTemplateMode().f() == 902) {
         MBridgeVideoView.access$49700(this.outer.this$0);
      } else {
         // This branch runs when no template mode is set or its mode is not 902, and passes the
         // name "video_play_click".
         MBridgeVideoView.access$49200(this.outer.this$0, "video_play_click");
      }

   }
}
