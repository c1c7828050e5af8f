/*
 * Holds one page of feed search results and its paging state, and makes both Parcelable so they
 * can be kept in a Bundle. SearchResult pairs a PageStatus with a list of Result entries. Each
 * class writes its fields to a Parcel in a fixed order, and its Parcel constructor, reached
 * through its CREATOR, reads them back in that same order. Booleans are written as a byte of 1 or
 * 0.
 */
package com.sollerel.jreader.feedmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("synthetic-access")
public class SearchResult implements Parcelable {

  /**
   * One feed found by the search; getURL expects streamid to begin with a five-character prefix
   * before the feed address.
   */
  public static class Result implements Parcelable {

    public String description;

    public String streamid;

    public double postsPerWeek;

    public int subscribers;

    public boolean issubscribed;

    public String title;

    public Result() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be made to
     * the other or values land in the wrong fields.
     */
    public Result(final Parcel in) {
      description = in.readString();
      postsPerWeek = in.readDouble();
      streamid = in.readString();
      // Only a byte of 1 reads back as true.
      issubscribed = (in.readByte() == 1);
      subscribers = in.readInt();
      title = in.readString();
    }

    @Override
    public int describeContents() {
      // 0 means the parcel carries no file descriptors.
      return 0;
    }

    public final String getURL() {
      // Drops the first five characters, the length of "feed/"; e.g. "feed/abc" gives "abc". A
      // shorter streamid throws StringIndexOutOfBoundsException and a null one throws
      // NullPointerException.
      return streamid.substring("feed/".length());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(description);
      dest.writeDouble(postsPerWeek);
      dest.writeString(streamid);
      dest.writeByte((byte) (issubscribed ? 1 : 0));
      dest.writeInt(subscribers);
      dest.writeString(title);
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder(128);
      b.append("title=").append(title).append(", description=").append(description)
          .append(", streamID=").append(streamid).append(", postsPerWeek=").append(postsPerWeek)
          .append(", subscribers=").append(subscribers).append(", subscribed=").append(issubscribed);
      return b.toString();
    }

    /**
     * Used by the Parcel framework, here through readList and getParcelable, to rebuild Result
     * instances.
     */
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
      @Override
      public Result createFromParcel(final Parcel in) {
        return new Result(in);
      }

      @Override
      public Result[] newArray(final int size) {
        return new Result[size];
      }
    };
  }

  /**
   * Paging info returned with a page; the activity and adapter use query, hasnextpage and
   * nextpagestart to request the next page.
   */
  public static class PageStatus implements Parcelable {

    public String categoryid;

    public boolean hasnextpage;

    public boolean haspreviouspage;

    public int nextpagestart;

    public int previouspagestart;

    public String query;

    public PageStatus() {

    }

    /**
     * Same read-order rule as Result: the order must match writeToParcel.
     */
    public PageStatus(final Parcel in) {
      categoryid = in.readString();
      hasnextpage = in.readByte() == 1;
      haspreviouspage = in.readByte() == 1;
      nextpagestart = in.readInt();
      previouspagestart = in.readInt();
      query = in.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeString(categoryid);
      dest.writeByte((byte) (hasnextpage ? 1 : 0));
      dest.writeByte((byte) (haspreviouspage ? 1 : 0));
      dest.writeInt(nextpagestart);
      dest.writeInt(previouspagestart);
      dest.writeString(query);
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder(128);
      b.append("searchQuery=").append(query).append(", categoryID=").append(categoryid)
          .append(", hasPreviousPage=").append(haspreviouspage).append(", hasNextPage=")
          .append(hasnextpage).append(", previousPageStart=").append(previouspagestart)
          .append(", nextPageStart=").append(nextpagestart);
      return b.toString();
    }

    public static final Parcelable.Creator<PageStatus> CREATOR = new Parcelable.Creator<PageStatus>() {
      @Override
      public PageStatus createFromParcel(final Parcel in) {
        return new PageStatus(in);
      }

      @Override
      public PageStatus[] newArray(final int size) {
        return new PageStatus[size];
      }
    };
  }

  /**
   * Null in a new SearchResult until a page is fetched; writeParcelable and readParcelable carry a
   * null through the parcel as null.
   */
  public PageStatus pagestatus;

  public List<Result> results;

  public SearchResult() {

  }

  public SearchResult(final Parcel in) {
    // The app's class loader finds PageStatus and Result also after the process was restarted.
    pagestatus = in.readParcelable(PageStatus.class.getClassLoader());
    results = new ArrayList<Result>();
    // readList rebuilds each Result written by writeList, using the given class loader to find the
    // class.
    in.readList(results, Result.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Same order as the Parcel constructor reads them
    dest.writeParcelable(pagestatus, 0);
    dest.writeList(results);
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder(128);
    b.append("pageStatus=").append(pagestatus).append(", resultsList=").append(results);
    return b.toString();
  }

  /**
   * Used by Bundle.getParcelable in FeedSearchActivity.onCreate to rebuild the saved result.
   */
  public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
    @Override
    public SearchResult createFromParcel(final Parcel in) {
      return new SearchResult(in);
    }

    @Override
    public SearchResult[] newArray(final int size) {
      return new SearchResult[size];
    }
  };
}
