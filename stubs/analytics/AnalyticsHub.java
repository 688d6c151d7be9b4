// Stand-in for an internal of a library the app bundles (the media player's analytics collector); events are dropped.
package analytics;

import source.PeriodId;

public class AnalyticsHub {
  public PeriodTracker periodTracker = new PeriodTracker();

  public void send(EventStamp stamp, int eventId, Object event) {}

  public EventStamp readingStamp() {
    return new EventStamp();
  }

  public EventStamp stampFor(PeriodId periodId) {
    return new EventStamp();
  }

  public static class PeriodTracker {
    public Object readingPeriod;
  }
}
