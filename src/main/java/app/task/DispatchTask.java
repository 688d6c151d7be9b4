/*
 * Bundles one deferred action into a Runnable: kind picks which of many unrelated operations run()
 * performs, target is the object acted on and payload is its argument. All casting happens inside
 * run(), so target and payload must match the types the chosen kind expects, or run() throws
 * ClassCastException. The work runs on whichever thread calls run(). The kinds cover player video
 * and analytics updates, Flutter channel replies, work-queue bookkeeping, network-type detection,
 * serial-queue stepping and releasing wake and Wi-Fi locks. Kinds 23 and 25 create further
 * instances (kinds 24 and 26) that finish the release on a new thread, and any kind outside 0 to
 * 28 is treated as a player info update.
 */
package app.task;

import activity.BackDispatcher;
import activity.HostActivity;

import analytics.AnalyticsHub;
import analytics.EventAction;
import analytics.EventStamp;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentActivity;

import audio.AudioServices;

import app.channel.ErrorReplyTask;
import app.channel.NativeLog;
import app.channel.SppManager;

import check.Checks;

import com.antonkarpenko.ffmpegkit.AsyncResultReply;
import com.antonkarpenko.ffmpegkit.FFmpegKitFlutterMethodResultHandler;
import com.telmevia.orbitv.MainActivity;
import com.telmevia.orbitv.paid.PaidChannelUtils;
import com.telmevia.orbitv.paid.PaidErrorReporter;
import com.telmevia.orbitv.paid.PaidSecurityException;
import com.telmevia.orbitv.paid.PaidTask;

import exec.SerialQueue;

import extractor.SeekIndex;

import font.TypefaceCallback;

import holder.SharedHolder;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.JavaScriptChannel;
import io.flutter.plugins.webviewflutter.StateTransform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import media.MediaFormat;
import media.MediaTimeline;
import media.PeriodInfo;
import media.VideoDimensions;

import network.ConnectivityReceiver;

import org.apache.tika.embedder.ExternalEmbedder;

import player.ComponentListener;
import player.CompositeTimeline;
import player.DecoderStats;
import player.InfoUpdate;
import player.PlaybackState;
import player.PlayerCore;
import player.PlayerEvent;
import player.ReuseEvaluation;
import player.SourceSnapshot;
import player.VideoSizeEvent;

import reply.SuccessReply;

import results.ListReply;

import source.CompanionExportHandler;
import source.PeriodId;
import source.ProgressivePeriod;

import util.HandlerWrapper;
import util.LockRelease;
import util.NetworkTypeTracker;
import util.ReadyGate;
import util.StateCell;
import util.StateUpdate;
import util.TelephonyListener;
import util.ValueConsumer;

import video.VideoEventRelay;
import video.VideoListenerHolder;

import work.Ref;
import work.WorkItem;
import work.WorkOwner;
import work.WorkQueue;
import work.WorkRequest;

public final class DispatchTask implements Runnable {
  /**
   * Selects the branch run() takes; each value from 0 to 28 has its own case, and any other value,
   * negative ones included, falls to the player info update in the default branch.
   */
  public final int kind;
  /**
   * Object the chosen action works on; its runtime type must match what the branch for kind casts
   * it to.
   */
  public final Object target;
  /**
   * Argument for the action, also cast per kind; kinds 1 and 8 pass it on uncast, so there it may
   * be any object, null included.
   */
  public final Object payload;

  /**
   * Stores the three values as given; nothing is checked until run() casts them.
   */
  public DispatchTask(Object target, int kind, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  // evaluation is accepted but not stored
  public DispatchTask(VideoEventRelay relay, MediaFormat format, ReuseEvaluation evaluation) {
    this.kind = 6;
    this.target = relay;
    this.payload = format;
  }

  @Override
  public final void run() {
    // Each case casts target and payload to its own types, so a mismatched pair fails here when
    // the task runs, not when it is built.
    switch (this.kind) {
      case 0:
        ((TypefaceCallback) this.target).onTypeface((Typeface) this.payload);
        break;
      case 1:
        ((ValueConsumer) this.target).accept(this.payload);
        break;
      case 2:
        ((ProgressivePeriod) this.target).applySeekIndex((SeekIndex) this.payload);
        break;
      case 3:
        {
          SharedHolder sharedHolder = (SharedHolder) this.target;
          VideoDimensions videoSize = (VideoDimensions) this.payload;
          ((VideoListenerHolder) sharedHolder.held).listener.onVideoSizeChanged(videoSize);
        }
        break;
      case 4:
        {
          VideoEventRelay relay = (VideoEventRelay) this.target;
          PlayerEvent event = (PlayerEvent) this.payload;
          ComponentListener listener = relay.listener;
          PlayerCore core = listener.player;
          SharedHolder.deliver(core.videoTarget, event);
        }
        break;
      case 5:
        {
          VideoEventRelay relay = (VideoEventRelay) this.target;
          VideoDimensions size = (VideoDimensions) this.payload;
          ComponentListener listener = relay.listener;
          PlayerCore core = listener.player;
          // The size is stored on the player before event 25 is sent, so a listener that reads
          // videoSize during the event sees the new value.
          core.videoSize = size;
          core.listeners.sendEvent(25, new VideoSizeEvent(size));
        }
        break;
      case 6:
        {
          VideoEventRelay relay = (VideoEventRelay) this.target;
          MediaFormat format = (MediaFormat) this.payload;
          ComponentListener listener = relay.listener;
          PlayerCore core = listener.player;
          // The format is stored first, then event 1017 is sent with a stamp taken for the reading
          // period.
          core.videoFormat = format;
          AnalyticsHub collector = core.analytics;
          collector.send(collector.readingStamp(), 1017, new EventAction(9));
        }
        break;
      case 7:
        {
          VideoEventRelay relay = (VideoEventRelay) this.target;
          DecoderStats stats = (DecoderStats) this.payload;
          // waits for any update of the counters in progress
          synchronized (stats) {
          }
          ComponentListener listener = relay.listener;
          PlayerCore core = listener.player;
          AnalyticsHub collector = core.analytics;
          // One stamp, taken for the period the tracker is reading, is used both for the send and
          // inside the handler that carries the stats.
          EventStamp stamp = collector.stampFor((PeriodId) collector.periodTracker.readingPeriod);
          collector.send(stamp, 1020, new CompanionExportHandler(stamp, stats, 22));
          // The format is cleared only after the event has been sent.
          core.videoFormat = null;
        }
        break;
      case 8:
        {
          SuccessReply reply = (SuccessReply) this.target;
          Object value = this.payload;
          // Completes the pending channel call with the payload as it is, null included.
          reply.result.success(value);
        }
        break;
      case 9:
        // Copies the target stream into the payload stream on the calling thread.
        ExternalEmbedder.copyStream((InputStream) this.target, (OutputStream) this.payload);
        break;
      case 10:
        {
          WorkItem item = (WorkItem) this.target;
          WorkRequest request = (WorkRequest) this.payload;
          // getClass() throws NullPointerException when item is null, before the request's start
          // hook can run.
          item.getClass();
          // Order matters: the request's onStart runs, then the request is attached, then
          // onAssigned runs, so the assigned hook sees item.request already set.
          request.onStart.run();
          item.request = request;
          item.onAssigned.run();
        }
        break;
      case 11:
        {
          WorkQueue queue = (WorkQueue) this.target;
          WorkItem item = (WorkItem) this.payload;
          // The queue's monitor is held across the move between sets and all of the redispatches.
          synchronized (queue) {
            // The idle snapshot is taken before the finished item is added, so the loop below
            // revisits only items that were idle already, and changes that dispatch makes to idle
            // cannot disturb the iteration.
            HashSet idleCopy = new HashSet(queue.idle);
            queue.active.remove(item);
            queue.idle.add(item);
            WorkRequest current = item.request;
            Ref owner;
            // The keyed entry is dropped when the item has no request, the request has no owner,
            // or the owner reports inactive; with a null request the key is null, so nothing is
            // removed.
            if (current == null
                || (owner = current.owner) == null
                || !((WorkOwner) owner.value).isActive()) {
              current = item.request;
              Object key = current != null ? current.key() : null;
              if (key != null) {
                HashMap byKey = queue.byKey;
                current = item.request;
                byKey.remove(current != null ? current.key() : null);
              }
            }
            // The finished item is offered first, then every item that was idle before it.
            queue.dispatch(item);
            for (WorkItem other : (HashSet<WorkItem>) idleCopy) {
              queue.dispatch(other);
            }
          }
        }
        break;
      case 12:
        MainActivity.reportLogcatError((MethodChannel.Result) this.target, (IOException) this.payload);
        break;
      case 13:
        MainActivity.dispatchLogcatCapture(
            (MainActivity) this.target, (MethodChannel.Result) this.payload);
        break;
      case 14:
        {
          SppManager sppManager = (SppManager) this.target;
          byte[] data = (byte[]) this.payload;
          MethodChannel methodChannel = sppManager.channel;
          // With no channel attached, the received bytes are dropped without any log entry.
          if (methodChannel != null) {
            try {
              // A failure from invokeMethod is logged under the manager's tag with the exception
              // message and is not rethrown.
              methodChannel.invokeMethod("onSppDataReceived", data);
            } catch (Exception e) {
              NativeLog.error(
                  "NativeSppManager", "发送 SPP 数据到 Flutter 失败: " + e.getMessage());
            }
          }
        }
        break;
      case 15:
        {
          ListReply reply = (ListReply) this.target;
          ArrayList arrayList = (ArrayList) this.payload;
          reply.result.success(arrayList);
        }
        break;
      case 16:
        FFmpegKitFlutterMethodResultHandler.sendEvent(
            (EventChannel.EventSink) this.target, this.payload);
        break;
      case 17:
        {
          PaidTask task = (PaidTask) this.target;
          MethodChannel.Result result = (MethodChannel.Result) this.payload;
          Handler handler = PaidChannelUtils.mainHandler;
          try {
            // The task runs on the calling thread; every outcome is posted to the main handler, so
            // the Flutter result is always completed there.
            Object resultMap = task.run();
            handler.post(new AsyncResultReply(result, resultMap, 1));
          } catch (PaidSecurityException e2) {
            String errorCode = e2.errorCode;
            handler.post(new ErrorReplyTask(result, errorCode, 2));
          } catch (Exception e3) {
            handler.post(new PaidErrorReporter(result));
          }
        }
        break;
      case 18:
        HostActivity.addObserverForBackInvoker((FragmentActivity) this.target, (BackDispatcher) this.payload);
        break;
      case 19:
        {
          Context context = (Context) this.target;
          ReadyGate gate = (ReadyGate) this.payload;
          AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          // The static field is set before the gate opens, so code that waits on the gate finds
          // the audio manager already assigned.
          AudioServices.audioManager = audioManager;
          gate.open();
        }
        break;
      case 20:
        {
          StateCell cell = (StateCell) this.target;
          StateTransform transform = (StateTransform) this.payload;
          Object previous = cell.state;
          // The new state is computed from the previous one and stored in the cell before any
          // update is posted.
          Object apply = transform.apply(previous);
          cell.state = apply;
          StateUpdate update = new StateUpdate(cell, apply, 1);
          HandlerWrapper wrapper = (HandlerWrapper) cell.dispatcher;
          // The update is posted only while the handler's looper thread is alive; after that
          // thread ends, the cell still holds the new state but no update is delivered.
          if (wrapper.handler.getLooper().getThread().isAlive()) {
            wrapper.post(update);
          }
        }
        break;
      case 21:
        {
          NetworkTypeTracker tracker = (NetworkTypeTracker) this.target;
          Context context = (Context) this.payload;
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
          // The receiver is built with kind 1 and the tracker, then registered for
          // connectivity-change broadcasts.
          context.registerReceiver(new ConnectivityReceiver(tracker, 1), intentFilter);
        }
        break;
      case 22:
        {
          ConnectivityReceiver receiver = (ConnectivityReceiver) this.target;
          Context context = (Context) this.payload;
          NetworkTypeTracker tracker = (NetworkTypeTracker) receiver.owner;
          ConnectivityManager cm =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          int initialConnectionType;
          // A missing connectivity service gives 0, the same value as a SecurityException when
          // reading the active network.
          if (cm == null) {
            initialConnectionType = 0;
          } else {
            boolean accessDenied = false;
            NetworkInfo activeNetworkInfo = null;
            try {
              activeNetworkInfo = cm.getActiveNetworkInfo();
            } catch (SecurityException e) {
              accessDenied = true;
            }
            if (accessDenied) {
              initialConnectionType = 0;
            } else if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
              initialConnectionType = 1;
            } else {
              // Traced values: TYPE_WIFI gives 2, TYPE_ETHERNET 7, TYPE_WIMAX 5 and any unlisted
              // type 8; mobile types map by subtype, so LTE gives 5, GPRS or EDGE 3, HSPA and the
              // other listed 3G subtypes 4, and an unlisted subtype 6.
              int netType = activeNetworkInfo.getType();
              if (netType != ConnectivityManager.TYPE_MOBILE) {
                if (netType != ConnectivityManager.TYPE_WIFI) {
                  // TYPE_MOBILE, TYPE_MOBILE_DUN and TYPE_MOBILE_HIPRI share one subtype mapping,
                  // duplicated in the outer else branch. A change to one copy must be made to both.
                  if (netType != ConnectivityManager.TYPE_MOBILE_DUN
                      && netType != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    if (netType == ConnectivityManager.TYPE_WIMAX) {
                      initialConnectionType = 5;
                    } else if (netType != ConnectivityManager.TYPE_ETHERNET) {
                      initialConnectionType = 8;
                    } else {
                      initialConnectionType = 7;
                    }
                  } else {
                    int subType = activeNetworkInfo.getSubtype();
                    // An IWLAN subtype on a mobile type is reported as 2, the same value as Wi-Fi.
                    if (subType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                      initialConnectionType = 2;
                    } else if (subType == TelephonyManager.NETWORK_TYPE_NR) {
                      // NETWORK_TYPE_NR maps to 9 only on API 29 (Q) and above, otherwise to 0.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        initialConnectionType = 9;
                      } else {
                        initialConnectionType = 0;
                      }
                    } else {
                      switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                          initialConnectionType = 3;
                          break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                          initialConnectionType = 4;
                          break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                          initialConnectionType = 5;
                          break;
                        default:
                          initialConnectionType = 6;
                          break;
                      }
                    }
                  }
                } else {
                  initialConnectionType = 2;
                }
              } else {
                int subType = activeNetworkInfo.getSubtype();
                if (subType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                  initialConnectionType = 2;
                } else if (subType == TelephonyManager.NETWORK_TYPE_NR) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    initialConnectionType = 9;
                  } else {
                    initialConnectionType = 0;
                  }
                } else {
                  switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                      initialConnectionType = 3;
                      break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                      initialConnectionType = 4;
                      break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                      initialConnectionType = 5;
                      break;
                    default:
                      initialConnectionType = 6;
                      break;
                  }
                }
              }
            }
          }
          // On API 31 (S) and above, a result of 5 is not applied here directly: a telephony
          // callback built from the tracker is registered on the tracker's executor and then
          // unregistered, and the tracker gets 5 here only if that throws a RuntimeException.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && initialConnectionType == 5) {
            try {
              TelephonyManager telephonyManager =
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              // This throws NullPointerException when there is no telephony service, and the catch
              // below turns that into updateType(5).
              telephonyManager.getClass();
              TelephonyListener telephonyListener = new TelephonyListener(tracker);
              telephonyManager.registerTelephonyCallback(tracker.executor, telephonyListener);

              telephonyManager.unregisterTelephonyCallback(telephonyListener);
            } catch (RuntimeException e) {
              tracker.updateType(5);
            }
          } else {
            // Every other result, 5 below API 31 included, goes to the tracker as computed.
            tracker.updateType(initialConnectionType);
          }
        }
        break;
      case 23:
        {
          LockRelease release = (LockRelease) this.target;
          AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
          SharedHolder sharedHolder = (SharedHolder) release.holder;
          sharedHolder.getClass();
          // The release is attempted only while the flag is set, and it runs on a new thread, so
          // the caller does not wait for it.
          if (atomicBoolean.get()) {
            new Thread(
                    new DispatchTask(sharedHolder, 24, atomicBoolean), "ExoPlayer:WakeLockManager")
                .start();
          }
        }
        break;
      case 24:
        {
          SharedHolder sharedHolder = (SharedHolder) this.target;
          AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
          synchronized (sharedHolder) {
            // The flag is read again under the holder's monitor because it may have been cleared
            // between scheduling and this thread running; a null held lock leaves nothing to
            // release.
            if (atomicBoolean.get()) {
              PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) sharedHolder.held;
              if (wakeLock != null) {
                wakeLock.release();
              }
            }
          }
        }
        break;
      case 25:
        {
          LockRelease release = (LockRelease) this.target;
          AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
          SharedHolder sharedHolder = (SharedHolder) release.holder;
          sharedHolder.getClass();
          // Same pattern as the wake lock branch: check the flag, then release on a new thread
          // through kind 26.
          if (atomicBoolean.get()) {
            new Thread(
                    new DispatchTask(sharedHolder, 26, atomicBoolean), "ExoPlayer:WifiLockManager")
                .start();
          }
        }
        break;
      case 26:
        {
          SharedHolder sharedHolder = (SharedHolder) this.target;
          AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
          synchronized (sharedHolder) {
            // The flag is checked again under the holder's monitor before the held Wi-Fi lock, if
            // any, is released.
            if (atomicBoolean.get()) {
              WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) sharedHolder.held;
              if (wifiLock != null) {
                wifiLock.release();
              }
            }
          }
        }
        break;
      case 27:
        {
          SerialQueue queue = (SerialQueue) this.target;
          Runnable runnable = (Runnable) this.payload;
          queue.getClass();
          try {
            runnable.run();
          } finally {
            // finally schedules the next queued runnable even when this one throws, so the queue
            // keeps moving; the exception still propagates afterwards.
            queue.scheduleNext();
          }
        }
        break;
      case 28:
        {
          JavaScriptChannel javaScriptChannel = (JavaScriptChannel) this.target;
          String message = (String) this.payload;
          JavaScriptChannel.postMessage(javaScriptChannel, message);
        }
        break;
      default:
        {
          PlayerCore core = (PlayerCore) this.target;
          InfoUpdate update = (InfoUpdate) this.payload;
          // The update's acknowledgements are subtracted from the player's pending count, and
          // state is applied only when the count reaches zero. For example, pending 3 minus an
          // update with 2 acks leaves 1 and stops here; a following update with 1 ack reaches 0
          // and applies.
          int remaining = core.pendingAcks -= update.acks;
          // The discontinuity is kept on the player, so one that arrives while acks are still
          // pending is not lost when a later update without a discontinuity brings the count to
          // zero.
          if (update.hasDiscontinuity) {
            core.pendingReason = update.reason;
            core.pendingDiscontinuity = true;
          }
          if (remaining != 0) {
            break;
          }
          MediaTimeline timeline = ((PlaybackState) update.state).timeline;
          boolean wasEmpty = core.state.timeline.isEmpty();
          int index = -1;
          // Going from a non-empty to an empty timeline resets the masking index to -1 and the
          // masked position to 0.
          if (!wasEmpty && timeline.isEmpty()) {
            core.maskingIndex = -1;
            core.maskingPositionMs = 0L;
          }
          if (!timeline.isEmpty()) {
            // Each child timeline of the composite goes to the source snapshot at the same index;
            // checkState requires the two counts to be equal.
            List timelines = Arrays.asList(((CompositeTimeline) timeline).timelines);
            boolean sizesMatch = timelines.size() == core.sourceSnapshots.size();
            Checks.checkState(sizesMatch);
            for (int k = 0; k < timelines.size(); k++) {
              ((SourceSnapshot) core.sourceSnapshots.get(k)).timeline = (MediaTimeline) timelines.get(k);
            }
          }
          boolean positionChanged = true;
          // This value, Long.MIN_VALUE + 1, is what applyState receives whenever no position
          // change is reported.
          long positionUs = -9223372036854775807L;
          if (core.pendingDiscontinuity) {
            boolean bothEmpty =
                ((PlaybackState) update.state).timeline.isEmpty() && core.state.timeline.isEmpty();
            boolean samePeriod = ((PlaybackState) update.state).periodId.equals(core.state.periodId);
            boolean samePosition =
                ((PlaybackState) update.state).positionUs == core.state.requestedPositionUs;
            // No position change is reported when both timelines are empty, or when the period is
            // unchanged and the new position equals the requested one.
            if (bothEmpty || samePeriod && samePosition) {
              positionChanged = false;
            }
            if (positionChanged) {
              index = core.currentIndex();
              if (!timeline.isEmpty() && !((PlaybackState) update.state).periodId.isAd()) {
                PlaybackState newState = (PlaybackState) update.state;
                PeriodId periodId = newState.periodId;
                long statePositionUs = newState.positionUs;
                Object periodUid = periodId.periodUid;
                PeriodInfo period = core.period;
                timeline.periodByUid(periodUid, period);
                // A period position becomes a window position by adding the period's offset:
                // 2,000,000 us into a period that starts 500,000 us into the window gives
                // 2,500,000 us. Ad periods and empty timelines use the raw position instead.
                positionUs = statePositionUs + period.positionInWindowUs;
              } else {
                positionUs = ((PlaybackState) update.state).positionUs;
              }
            }
          } else {
            index = -1;
            positionChanged = false;
          }
          // The flag is cleared before applyState, so the next batch starts with no pending
          // discontinuity; pendingReason is not reset and keeps its last value.
          core.pendingDiscontinuity = false;
          core.applyState(
              (PlaybackState) update.state, 1, positionChanged, core.pendingReason, positionUs, index);
          break;
        }
    }
  }
}
