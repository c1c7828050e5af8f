/*
 * Data holder for one feed entry, built from nested record types for origin, enclosures, summary,
 * content, annotations, comments, related links, replies and liking users, each with its own long
 * _id. Origin, Summary and Content are held as single objects, the rest as lists. Annotation,
 * Comment and LikingUser carry nothing but _id.
 */
package com.sollerel.jreader.jsonmap;

import java.util.List;

public class FeedItem {
  public static class Origin {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String htmlUrl;
    public String streamId;
    public String title;
  }

  /**
   * Besides href, length and type, Enclosure carries localPath and parsed, the same extra fields
   * FeedItemMedia has.
   */
  public static class Enclosure {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String href;
    public long length;
    public String type;
    public String localPath;
    public boolean parsed;
  }

  public static class Summary {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String content;
    public String direction;
  }

  /**
   * Unlike Summary, Content holds contentText alongside content and direction.
   */
  public static class Content {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String content;
    public String contentText;
    public String direction;
  }

  public static class Annotation {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

// TODO: place holder
  }

  public static class Comment {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

// TODO: place holder
  }

  public static class Related {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String href;
  }

  public static class Reply {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

    public String href;
    public String title;
    public String type;
  }

  public static class LikingUser {
    // ------------------------------
    public long _id; // primary key
    // ------------------------------

// TODO: place holder
  }

  // ----------------------------
  public long _id; // primary key
  // ----------------------------

  public String id;
  public List<Annotation> annotations;
  public long crawlTimeMsec;
  public List<Alternate> alternate;
  public List<Comment> comments;
  public String title;
  public String author;
  public long updated;
  /**
   * Categories are kept here as plain strings, not as Category objects.
   */
  public List<String> categories;
  public Summary summary;
  public List<Related> related;
  public List<Enclosure> enclosure;
  /**
   * Shares its name with the timestampUsec field of ItemIDsList.ItemID.
   */
  public long timestampUsec;
  public Origin origin;
  public List<LikingUser> likingUsers;
  public List<Reply> replies;
  public Content content;
  public boolean isReadStateLocked;
  public long published;

  // -- Other local data members --
  public List<FeedItemMedia> feedItemMediaList;
}
