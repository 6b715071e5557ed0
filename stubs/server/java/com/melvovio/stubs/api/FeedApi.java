/*
 * Registers handlers on the ApiServer for the feed paths; each reads request parameters, finds or
 * changes rows in the Store, and answers a JSON object that holds the rows under their table name.
 * State that depends on the user (likes, topic subscriptions, speaker follows, question and poll
 * votes, ratings, reviews, notes) is kept in tables whose names start with "_", keyed by
 * registrant id, user id or device. Handlers add it to deep copies of the rows they answer, so the
 * stored rows never carry these per-user flags. Counters such as LikeCount or like_count are kept
 * as text and changed in place by count. Paths that need a logged-in user answer an ApiError with
 * "401" when UserApi.user finds none.
 */
package com.melvovio.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.stubs.ApiServer;
import com.melvovio.stubs.Store;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Paths of the feed area: the activity feed (posts, comments, likes, topics, speaker follows), the
 * old feed (posts), ask a question, voting, rating and review, the leaderboard, the Facebook feed
 * and the user's notes. The user is the one whose credentials the request carries ({@link
 * UserApi#user}); what depends on the user (likes, follows, votes) is kept in server-only tables
 * and added to the rows of each answer.
 */
public final class FeedApi {

    private static final List<String> SOCIAL = Arrays.asList("twitter", "facebook", "instagram");

    private FeedApi() {
    }

    public static void register(ApiServer server) {
        server.on("/api/activityfeed/getposts", FeedApi::posts);
        server.on("/api/activityfeed/getpost", r -> {
            JsonObject post = known(r, "ActivityFeed", "id", r.required("postid"));
            JsonArray comments = new JsonArray();
            r.store.where("ActivityFeed", "ParentPostId", Store.text(post, "id")).stream()
                    .sorted(Comparator.comparing(c -> Store.text(c, "TimeStampCreated")))
                    .forEach(c -> comments.add(liked(r, c)));
            JsonObject data = rows("ActivityFeed", liked(r, post));
            data.add("comments", comments);
            return data;
        });
        server.on("/api/activityfeed/getlikes", r -> {
            JsonArray people = new JsonArray();
            for (JsonObject like : r.store.where("_postlikes", "postid", r.required("postid"))) {
                JsonObject registrant = registrant(r, Store.text(like, "registrantid"));
                people.add(object("id", Store.text(like, "postid") + "_" + Store.text(like, "registrantid"), "PostId", Store.text(like, "postid"),
                        "PostLikeUserId", Store.text(like, "registrantid"), "FirstName", Store.text(registrant, "firstname"),
                        "name", Store.text(registrant, "name"), "imageurl", Store.text(registrant, "imageurl"),
                        "Company", Store.text(registrant, "company"), "Function", Store.text(registrant, "function")));
            }
            return data("PostLike", people);
        });
        server.on("/api/activityfeed/like", r -> {
            JsonObject post = known(r, "ActivityFeed", "id", r.required("postid"));
            count(post, "LikeCount", toggle(r, "_postlikes", "postid", Store.text(post, "id"), "like"));
            return rows("ActivityFeed", liked(r, post));
        });
        server.on("/api/activityfeed/addcomment", r -> {
            JsonObject parent = known(r, "ActivityFeed", "id", r.required("parentpostid"));
            String text = r.param("text", "").trim();
            if (text.isEmpty()) {
                throw new ApiServer.ApiError("400", "Please write a comment.");
            }
            JsonObject comment = newPost(r, text, "");
            comment.addProperty("ParentPostId", Store.text(parent, "id"));
            r.store.insert("ActivityFeed", comment);
            count(parent, "ReplyCount", 1);
            return rows("ActivityFeed", liked(r, comment), liked(r, parent));
        });
        server.on("/api/activityfeed/addpost", r -> {
            String text = r.param("text", "").trim();
            String image = r.param("imageurl", "");
            if (text.isEmpty() && image.isEmpty()) {
                throw new ApiServer.ApiError("400", "Please write something or add a picture.");
            }
            JsonObject post = newPost(r, text, image);
            post.addProperty("ChannelId", r.param("channelid", ""));
            post.addProperty("Location", r.param("location", ""));
            JsonArray mentions = new JsonArray();
            for (String id : r.param("mentions", "").split(",")) {
                JsonObject mentioned = r.store.find("registrant", "id", id);
                if (mentioned != null) {
                    mentions.add(object("FirstName", Store.text(mentioned, "firstname"), "name", Store.text(mentioned, "name")));
                }
            }
            post.addProperty("Mentions", mentions.toString());
            JsonObject settings = r.store.find("activityfeedsettings", "eventid", r.required("eventid"));
            post.addProperty("Approved", settings != null && "1".equals(Store.text(settings, "moderation")) ? "0" : "1");
            r.store.insert("ActivityFeed", post);
            return rows("ActivityFeed", liked(r, post));
        });
        server.on("/api/activityfeed/gettopics", r -> {
            JsonArray topics = new JsonArray();
            for (JsonObject topic : r.store.where("Topics", "eventid", r.required("eventid"))) {
                topics.add(subscribed(r, topic));
            }
            return data("Topics", topics);
        });
        server.on("/api/activityfeed/subscribetopic", r -> {
            JsonObject topic = known(r, "Topics", "ChannelId", r.required("channelid"));
            toggle(r, "_topicsubs", "channelid", Store.text(topic, "ChannelId"), "subscribe");
            return rows("Topics", subscribed(r, topic));
        });
        server.on("/api/activityfeed/getspeakers", r -> {
            JsonArray speakers = new JsonArray();
            for (JsonObject speaker : r.store.where("speakers", "eventid", r.required("eventid"))) {
                speakers.add(following(r, speaker));
            }
            return data("speakers", speakers);
        });
        server.on("/api/activityfeed/followspeaker", r -> {
            JsonObject speaker = known(r, "speakers", "id", r.required("speakerid"));
            toggle(r, "_speakerfollows", "speakerid", Store.text(speaker, "id"), "follow");
            return rows("speakers", following(r, speaker));
        });

        server.on("/api/posts/get", r -> {
            JsonArray posts = new JsonArray();
            String session = r.param("sessionid", "");
            String parent = r.param("parentpostid", "");
            for (JsonObject post : r.store.where("posts", "eventid", r.required("eventid"))) {
                if ("activityfeed".equals(Store.text(post, "source")) && session.equals(text(post, "sessionid", ""))
                        && parent.equals(text(post, "parentpostid", ""))) {
                    posts.add(oldLiked(r, post));
                }
            }
            return data("posts", posts);
        });
        server.on("/api/posts/getsocial", r -> {
            JsonArray posts = new JsonArray();
            for (JsonObject post : r.store.where("posts", "eventid", r.required("eventid"))) {
                if (SOCIAL.contains(Store.text(post, "source"))) {
                    posts.add(oldLiked(r, post));
                }
            }
            return data("posts", posts);
        });
        server.on("/api/posts/like", r -> {
            JsonObject post = known(r, "posts", "id", r.required("postid"));
            count(post, "numberoflikes", toggle(r, "_oldpostlikes", "postid", Store.text(post, "id"), "like"));
            return rows("posts", oldLiked(r, post));
        });
        server.on("/api/posts/add", r -> {
            JsonObject registrant = registrant(r, registrantId(r));
            String text = r.param("text", "").trim();
            if (text.isEmpty()) {
                throw new ApiServer.ApiError("400", "Please write something.");
            }
            String id = r.store.newId();
            JsonObject post = object("id", id, "postid", id, "eventid", r.required("eventid"), "sessionid", r.param("sessionid"),
                    "parentpostid", r.param("parentpostid"), "source", "activityfeed", "type", "text", "text", text,
                    "timestampcreated", now(), "firstname", Store.text(registrant, "firstname"), "name", Store.text(registrant, "name"),
                    "numberoflikes", "0", "numberofcomments", "0");
            r.store.insert("posts", post);
            JsonArray posts = new JsonArray();
            posts.add(oldLiked(r, post));
            JsonObject parent = r.store.find("posts", "id", r.param("parentpostid", ""));
            if (parent != null) {
                count(parent, "numberofcomments", 1);
                posts.add(oldLiked(r, parent));
            }
            return data("posts", posts);
        });

        server.on("/api/question/add", r -> {
            String text = r.param("description", "").trim();
            if (text.isEmpty()) {
                throw new ApiServer.ApiError("400", "Please type your question.");
            }
            JsonObject user = questionUser(r);
            JsonObject settings = r.store.find("questionsettings", "eventid", r.required("eventid"));
            String moderation = settings == null ? "none" : text(settings, "moderation", "none");
            JsonObject question = object("eventid", r.required("eventid"), "question_description", text,
                    "question_registrantid", user == null ? "" : Store.text(user, "registrantid"),
                    "question_askedbyname", r.param("askbyname", ""), "question_askedbycompany", r.param("askbycompany", ""),
                    "question_anonymous", r.param("anonymous", "0"), "question_sessionid", r.param("sessionid", ""),
                    "question_speakerid", r.param("speakerid", ""), "question_questionstatus", "none".equals(moderation) ? "approved" : "pending",
                    "question_isanswered", "0", "question_answer", "", "question_showonexternalscreen", "0", "question_isdeleted", "0",
                    "question_timestampcreated", now(), "like_count", "0", "dislike_count", "0");
            r.store.insert("question", question);
            return rows("question", voted(r, question));
        });
        server.on("/api/question/get", FeedApi::questions);
        for (String action : new String[]{"like", "removelike", "dislike", "removedislike", "markanswered", "markunanswered", "approve", "deny",
                "sendtospeaker", "pullback", "sendtoscreen", "removefromscreen", "delete", "answer"}) {
            server.on("/api/question/" + action, r -> questionAction(r, action));
        }

        server.on("/api/voting/getpolls", r -> polls(r, null));
        server.on("/api/voting/vote", FeedApi::vote);

        server.on("/api/rating/add", FeedApi::rate);
        server.on("/api/rating/get", r -> ratingData(r, r.required("type"), r.required("id"), null));

        server.on("/api/leaderboard/get", r -> {
            JsonArray ranking = new JsonArray();
            r.store.where("LeaderBoard", "eventid", r.required("eventid")).stream()
                    .sorted(Comparator.comparingInt(e -> Integer.parseInt(text(e, "Position", "0"))))
                    .forEach(ranking::add);
            return data("LeaderBoard", ranking);
        });
        server.on("/api/social/facebook", r -> Store.array(r.store.where("_facebookposts", "pageid", r.required("facebookid"))));

        server.on("/api/notes/get", r -> data("note", notes(r, userId(r))));
        server.on("/api/notes/remove", r -> {
            String user = userId(r);
            String id = r.required("id");
            r.store.rows("_notes").removeAll(r.store.select("_notes", n -> user.equals(Store.text(n, "userid")) && id.equals(Store.text(n, "id"))));
            return data("note", notes(r, user));
        });
        server.on("/api/notes/sync", r -> {
            String user = userId(r);
            for (JsonElement element : JsonParser.parseString(r.param("notes", "[]")).getAsJsonArray()) {
                JsonObject note = element.getAsJsonObject();
                String id = Store.text(note, "id");
                r.store.rows("_notes").removeAll(r.store.select("_notes", n -> user.equals(Store.text(n, "userid")) && id.equals(Store.text(n, "id"))));
                note.addProperty("userid", user);
                r.store.insert("_notes", note);
            }
            return data("note", notes(r, user));
        });
        server.on("/api/notes/send", r -> {
            String user = userId(r);
            String email = r.param("email", "");
            if (!email.contains("@")) {
                throw new ApiServer.ApiError("400", "Please enter your e-mail address.");
            }
            StringBuilder body = new StringBuilder();
            for (JsonElement element : JsonParser.parseString(r.param("notes", "[]")).getAsJsonArray()) {
                JsonObject note = element.getAsJsonObject();
                body.append(text(note, "title", "")).append(": ").append(text(note, "text", "")).append('\n');
            }
            return r.store.insert("_notemails", object("userid", user, "email", email, "eventid", r.required("eventid"), "body", body.toString()));
        });
    }

    // ---------------------------------------------------------------- activity feed

    /**
     * A page of activity feed posts (newest or most liked first) of a topic, of a hashtag or of
     * the whole event, of the chosen sources; social posts come on the first page only. postcount
     * is the number of activity feed posts on the page, by which the app pages on.
     */
    private static Object posts(ApiServer.Request r) {
        String eventid = r.required("eventid");
        String channel = r.param("channelid", "");
        String hashtag = r.param("hashtag", "");
        boolean onlyFeed = "1".equals(r.param("onlyactivityfeed"));
        List<JsonObject> feed = new ArrayList<>();
        List<JsonObject> social = new ArrayList<>();
        for (JsonObject post : r.store.where("ActivityFeed", "eventid", eventid)) {
            String source = text(post, "SourceType", "");
            if (!text(post, "ParentPostId", "").isEmpty() || "0".equals(Store.text(post, "Approved"))) {
                continue;
            }
            if (!hashtag.isEmpty()) {
                if (decode(text(post, "PostText", "")).contains("#" + hashtag) && !SOCIAL.contains(source)) {
                    feed.add(post);
                }
            } else if (SOCIAL.contains(source)) {
                if (!onlyFeed && "1".equals(r.param(source, "0"))) {
                    social.add(post);
                }
            } else if ((channel.isEmpty() || channel.equals("TOPIC_ID_GENERAL_") || channel.equals(Store.text(post, "ChannelId")))
                    && !"0".equals(r.param(source.isEmpty() ? "attendee" : source, "1"))) {
                feed.add(post);
            }
        }
        Comparator<JsonObject> recent = Comparator.comparing((JsonObject p) -> text(p, "TimeStampCreated", "")).reversed();
        Comparator<JsonObject> order = "mostpopular".equals(r.param("sort"))
                ? Comparator.comparingInt((JsonObject p) -> -Integer.parseInt(text(p, "LikeCount", "0"))).thenComparing(recent) : recent;
        feed.sort(order);
        int offset = Integer.parseInt(r.param("offset", "0"));
        int limit = Integer.parseInt(r.param("limit", "20"));
        List<JsonObject> page = feed.subList(Math.min(offset, feed.size()), Math.min(offset + limit, feed.size()));
        JsonArray answer = new JsonArray();
        page.forEach(p -> answer.add(liked(r, p)));
        if (offset == 0) {
            social.sort(recent);
            social.forEach(p -> answer.add(liked(r, p)));
        }
        JsonObject data = data("ActivityFeed", answer);
        data.addProperty("postcount", String.valueOf(page.size()));
        return data;
    }

    private static JsonObject newPost(ApiServer.Request r, String text, String image) {
        JsonObject registrant = registrant(r, registrantId(r));
        String roles = text(registrant, "reg_roles", "");
        String id = r.store.newId();
        return object("id", id, "PostId", id, "eventid", r.required("eventid"), "ParentPostId", "",
                "PostText", URLEncoder.encode(text, StandardCharsets.UTF_8), "Type", image.isEmpty() ? "text" : "picture", "PostImage", image,
                "SourceType", roles.contains("speaker") ? "speaker" : roles.contains("organizer") ? "organizer" : "attendee",
                "RegistrantId", Store.text(registrant, "id"), "FirstName", Store.text(registrant, "firstname"),
                "name", Store.text(registrant, "name"), "imageurl", text(registrant, "imageurl", ""),
                "LikeCount", "0", "ReplyCount", "0", "TimeStampCreated", now(), "Mentions", "[]");
    }

    /** A copy of the post with Like: whether the user likes it. */
    private static JsonObject liked(ApiServer.Request r, JsonObject post) {
        JsonObject copy = flagged(r, post, "id", "_postlikes", "postid", "Like");
        copy.remove("Approved");
        return copy;
    }

    private static JsonObject oldLiked(ApiServer.Request r, JsonObject post) {
        return flagged(r, post, "id", "_oldpostlikes", "postid", "liked");
    }

    private static JsonObject subscribed(ApiServer.Request r, JsonObject topic) {
        return flagged(r, topic, "ChannelId", "_topicsubs", "channelid", "Subscribed");
    }

    private static JsonObject following(ApiServer.Request r, JsonObject speaker) {
        return flagged(r, speaker, "id", "_speakerfollows", "speakerid", "Following");
    }

    // ---------------------------------------------------------------- ask a question

    /**
     * A page of the questions of a session or speaker. Moderators see every question (with
     * moderated=1 the handled ones); others the approved ones and their own.
     */
    private static Object questions(ApiServer.Request r) {
        String user = questionRegistrantId(r);
        boolean moderator = roles(r, user).contains("moderator");
        String session = r.param("sessionid", "");
        String speaker = r.param("speakerid", "");
        List<JsonObject> found = r.store.select("question", q -> r.required("eventid").equals(Store.text(q, "eventid"))
                && !"1".equals(Store.text(q, "question_isdeleted"))
                && (session.isEmpty() || session.equals(Store.text(q, "question_sessionid")))
                && (speaker.isEmpty() || speaker.equals(Store.text(q, "question_speakerid"))));
        found.removeIf(q -> {
            String status = text(q, "question_questionstatus", "");
            if (moderator) {
                return "1".equals(r.param("moderated")) && "pending".equals(status);
            }
            return !status.equals("approved") && !status.equals("senttospeaker") && !user.equals(Store.text(q, "question_registrantid"));
        });
        Comparator<JsonObject> recent = Comparator.comparing((JsonObject q) -> text(q, "question_timestampcreated", "")).reversed();
        found.sort("popular".equals(r.param("viewtype")) ? Comparator.comparingInt((JsonObject q) -> Integer.parseInt(text(q, "dislike_count", "0"))
                - Integer.parseInt(text(q, "like_count", "0"))).thenComparing(recent) : recent);
        int offset = Integer.parseInt(r.param("offset", "0"));
        int limit = Integer.parseInt(r.param("limit", "10"));
        JsonArray page = new JsonArray();
        found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())).forEach(q -> page.add(voted(r, q)));
        return data("question", page);
    }

    private static Object questionAction(ApiServer.Request r, String action) {
        String user = questionRegistrantId(r);
        if (user.isEmpty()) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        JsonObject question = known(r, "question", "id", r.required("questionid"));
        List<String> roles = roles(r, user);
        String id = Store.text(question, "id");
        switch (action) {
            case "like":
            case "dislike":
            case "removelike":
            case "removedislike":
                for (JsonObject vote : mine(r, "_questionvotes", "questionid", id, user)) {
                    r.store.rows("_questionvotes").remove(vote);
                    count(question, Store.text(vote, "vote") + "_count", -1);
                }
                if (!action.startsWith("remove")) {
                    r.store.insert("_questionvotes", object("questionid", id, "registrantid", user, "vote", action));
                    count(question, action + "_count", 1);
                }
                break;
            case "answer":
                need(roles, "speaker");
                String answer = r.param("answer", "").trim();
                if (answer.isEmpty()) {
                    throw new ApiServer.ApiError("400", "Please type an answer.");
                }
                question.addProperty("question_answer", answer);
                question.addProperty("question_answeredtimestamp", now());
                question.addProperty("question_isanswered", "1");
                break;
            case "markanswered":
            case "markunanswered":
                need(roles, "moderator", "speaker");
                question.addProperty("question_isanswered", action.equals("markanswered") ? "1" : "0");
                break;
            case "delete":
                need(roles, "moderator", "speaker");
                question.addProperty("question_isdeleted", "1");
                break;
            default:
                need(roles, "moderator");
                if (action.endsWith("screen")) {
                    question.addProperty("question_showonexternalscreen", action.equals("sendtoscreen") ? "1" : "0");
                } else {
                    question.addProperty("question_questionstatus", action.equals("deny") ? "denied"
                            : action.equals("sendtospeaker") ? "senttospeaker" : "approved");
                }
        }
        return rows("question", voted(r, question));
    }

    /**
     * The user of an ask-a-question request. Its screens sign either as the user module does or
     * with the salt "SALT_PLACEHOLDER" (md5 of login, timestamp, password hash and salt).
     */
    private static JsonObject questionUser(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        String login = r.param("login");
        if (user == null && login != null) {
            JsonObject found = r.store.find("_users", "login", login.toLowerCase(Locale.ROOT));
            if (found != null && UserApi.md5(Store.text(found, "login") + r.param("currenttimestamp") + Store.text(found, "passhash")
                    + "SALT_PLACEHOLDER").equals(r.param("hash"))) {
                user = found;
            }
        }
        return user;
    }

    private static String questionRegistrantId(ApiServer.Request r) {
        JsonObject user = questionUser(r);
        return user == null ? "" : Store.text(user, "registrantid");
    }

    private static void need(List<String> roles, String... allowed) {
        for (String role : allowed) {
            if (roles.contains(role)) {
                return;
            }
        }
        throw new ApiServer.ApiError("403", "Only a " + String.join(" or ", allowed) + " can do this.");
    }

    /** A copy of the question with like_dislike: the user's vote on it. */
    private static JsonObject voted(ApiServer.Request r, JsonObject question) {
        JsonObject copy = question.deepCopy();
        String user = questionRegistrantId(r);
        String id = Store.text(question, "id");
        List<JsonObject> votes = mine(r, "_questionvotes", "questionid", id, user);
        if (!votes.isEmpty()) {
            copy.addProperty("like_dislike", Store.text(votes.get(0), "vote"));
        }
        return copy;
    }

    // ---------------------------------------------------------------- voting

    /**
     * The polls of the event (or one poll) with their questions and options; isvotesubmitted tells
     * whether the voter (user, else device) voted.
     */
    private static JsonObject polls(ApiServer.Request r, String onlyPoll) {
        String voter = voter(r);
        JsonArray polls = new JsonArray();
        JsonArray questions = new JsonArray();
        JsonArray options = new JsonArray();
        for (JsonObject poll : r.store.where("votingpolls", "eventid", r.required("eventid"))) {
            String pollId = Store.text(poll, "id");
            if ("1".equals(Store.text(poll, "isdeleted")) || (onlyPoll != null && !onlyPoll.equals(pollId))) {
                continue;
            }
            JsonObject copy = poll.deepCopy();
            copy.addProperty("isvotesubmitted", r.store.select("_pollvotes", v -> pollId.equals(Store.text(v, "pollid")) && voter.equals(Store.text(v, "voter"))).isEmpty() ? "0" : "1");
            polls.add(copy);
            for (JsonObject question : r.store.where("votingpollquestions", "votingpollid", pollId)) {
                List<JsonObject> choices = r.store.where("votingpollquestionoptions", "votingpollquestionid", Store.text(question, "id"));
                int total = choices.stream().mapToInt(o -> Integer.parseInt(text(o, "answervotecount", "0"))).sum();
                JsonObject questionCopy = question.deepCopy();
                questionCopy.addProperty("questionvotecount", String.valueOf(total));
                questions.add(questionCopy);
                for (JsonObject option : choices) {
                    JsonObject optionCopy = option.deepCopy();
                    int count = Integer.parseInt(text(option, "answervotecount", "0"));
                    optionCopy.addProperty("percentage", String.valueOf(total == 0 ? 0 : Math.round(count * 100.0 / total)));
                    options.add(optionCopy);
                }
            }
        }
        JsonObject data = data("votingpolls", polls);
        data.add("votingpollquestions", questions);
        data.add("votingpollquestionoptions", options);
        return data;
    }

    /** Counts one choice per question of an active poll; a second vote only where the poll allows it. */
    private static Object vote(ApiServer.Request r) {
        String voter = voter(r);
        JsonObject poll = r.store.find("votingpolls", "id", r.required("votingpollid"));
        if (poll == null || !"1".equals(Store.text(poll, "isactive"))) {
            throw new ApiServer.ApiError("400", "This poll is closed.");
        }
        String pollId = Store.text(poll, "id");
        if (!"1".equals(Store.text(poll, "allowmultiplesubmission"))
                && !r.store.select("_pollvotes", v -> pollId.equals(Store.text(v, "pollid")) && voter.equals(Store.text(v, "voter"))).isEmpty()) {
            throw new ApiServer.ApiError("400", "You have already voted in this poll.");
        }
        JsonObject answers = JsonParser.parseString(r.required("answers")).getAsJsonObject();
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonObject question : r.store.where("votingpollquestions", "votingpollid", pollId)) {
            String optionId = Store.text(answers, Store.text(question, "id"));
            JsonObject option = optionId == null ? null : r.store.find("votingpollquestionoptions", "id", optionId);
            if (option == null || !Store.text(question, "id").equals(Store.text(option, "votingpollquestionid"))) {
                throw new ApiServer.ApiError("400", "Please answer every question.");
            }
            chosen.add(option);
        }
        for (JsonObject option : chosen) {
            option.addProperty("answervotecount", String.valueOf(Integer.parseInt(text(option, "answervotecount", "0")) + 1));
        }
        r.store.insert("_pollvotes", object("pollid", pollId, "voter", voter, "answers", answers.toString()));
        return polls(r, pollId);
    }

    private static String voter(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        return user != null ? "registrant:" + Store.text(user, "registrantid") : "device:" + r.param("deviceid", "");
    }

    // ---------------------------------------------------------------- rating and review

    /**
     * Keeps a rating (1 to 5, once per user or device) and/or a review (published at once unless
     * the item's reviews are moderated).
     */
    private static Object rate(ApiServer.Request r) {
        String type = r.required("type");
        String item = r.required("id");
        String rating = r.param("rating", "");
        String review = r.param("review", "").trim();
        JsonObject user = UserApi.user(r);
        JsonObject settings = r.store.find("ratingsnreviewssettings", "eventid", r.required("eventid"));
        if (user == null && (settings == null || !"1".equals(Store.text(settings, "anonymous")))) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        if (rating.isEmpty() && review.isEmpty()) {
            throw new ApiServer.ApiError("400", "Please give a rating or write a review.");
        }
        String voter = voter(r);
        if (!rating.isEmpty()) {
            int stars = Integer.parseInt(rating);
            if (stars < 1 || stars > 5) {
                throw new ApiServer.ApiError("400", "A rating is 1 to 5 stars.");
            }
            if (!r.store.select("_ratingvotes", v -> type.equals(Store.text(v, "type")) && item.equals(Store.text(v, "item")) && voter.equals(Store.text(v, "voter"))).isEmpty()) {
                throw new ApiServer.ApiError("400", "You have already rated.");
            }
            r.store.insert("_ratingvotes", object("type", type, "item", item, "voter", voter, "rating", rating));
        }
        JsonObject own = null;
        if (!review.isEmpty()) {
            String moderation = settings == null ? "0" : text(settings, "1".equals(type) ? "speakermoderation" : "sessionmoderation", "0");
            boolean anonymous = "1".equals(r.param("anonymous")) || user == null;
            JsonObject registrant = anonymous ? new JsonObject() : registrant(r, Store.text(user, "registrantid"));
            String id = r.store.newId();
            own = object("id", id, "reviewidentifier", id, "reviewid", item, "type", type, "score", rating, "review", review,
                    "reviewstatus", "1".equals(moderation) ? "pending" : "approved", "deviceid", r.param("deviceid", ""), "rr_timestampcreated", now(),
                    "registrantid", text(registrant, "id", ""), "registrantfirstname", text(registrant, "firstname", ""),
                    "registrantname", text(registrant, "name", ""));
            r.store.insert("_reviews", own);
        }
        return ratingData(r, type, item, own);
    }

    /** The item's rating figures (with the voter's own rating) and its published reviews (and the own one). */
    private static JsonObject ratingData(ApiServer.Request r, String type, String item, JsonObject ownReview) {
        String voter = voter(r);
        List<JsonObject> votes = r.store.select("_ratingvotes", v -> type.equals(Store.text(v, "type")) && item.equals(Store.text(v, "item")));
        JsonObject rating = object("id", type + "_" + item, "ratingid", item, "type", type, "numberofrates", String.valueOf(votes.size()),
                "deviceid", r.param("deviceid", ""), "ratingstatus", "approved", "ownrating", "");
        int sum = 0;
        int[] rated = new int[6];
        for (JsonObject vote : votes) {
            int stars = Integer.parseInt(Store.text(vote, "rating"));
            sum += stars;
            rated[stars]++;
            if (voter.equals(Store.text(vote, "voter"))) {
                rating.addProperty("ownrating", String.valueOf(stars));
            }
        }
        for (int stars = 1; stars <= 5; stars++) {
            rating.addProperty("rated_" + stars, String.valueOf(rated[stars]));
        }
        rating.addProperty("averagerating", votes.isEmpty() ? "0" : String.format(Locale.ENGLISH, "%.1f", sum / (double) votes.size()));
        JsonArray reviews = new JsonArray();
        for (JsonObject review : r.store.select("_reviews", v -> item.equals(Store.text(v, "reviewid")) && type.equals(Store.text(v, "type")))) {
            if ("approved".equals(Store.text(review, "reviewstatus")) || review == ownReview) {
                reviews.add(review.deepCopy());
            }
        }
        JsonObject data = rows("ratings", rating);
        data.add("reviews", reviews);
        return data;
    }

    // ---------------------------------------------------------------- notes

    private static JsonArray notes(ApiServer.Request r, String user) {
        JsonArray notes = new JsonArray();
        for (JsonObject note : r.store.where("_notes", "userid", user)) {
            JsonObject copy = note.deepCopy();
            copy.remove("userid");
            notes.add(copy);
        }
        return notes;
    }

    // ---------------------------------------------------------------- helpers

    /** The id of the logged-in user's registrant; refuses requests without valid credentials. */
    private static String registrantId(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        if (user == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return Store.text(user, "registrantid");
    }

    private static String optionalRegistrantId(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        return user == null ? "" : Store.text(user, "registrantid");
    }

    private static String userId(ApiServer.Request r) {
        JsonObject user = UserApi.user(r);
        if (user == null) {
            throw new ApiServer.ApiError("401", "Please log in.");
        }
        return Store.text(user, "id");
    }

    /** The user's rows of a server-only table (likes, follows...) whose field holds the key. */
    private static List<JsonObject> mine(ApiServer.Request r, String table, String field, String key, String user) {
        return r.store.select(table, row -> key.equals(Store.text(row, field)) && user.equals(Store.text(row, "registrantid")));
    }

    /**
     * Keeps a row of the logged-in user for the key when the parameter is "1", else none; gives
     * the change of the count (-1, 0 or 1).
     */
    private static int toggle(ApiServer.Request r, String table, String field, String key, String param) {
        String user = registrantId(r);
        boolean before = r.store.rows(table).removeAll(mine(r, table, field, key, user));
        boolean now = "1".equals(r.param(param));
        if (now) {
            r.store.insert(table, object(field, key, "registrantid", user));
        }
        return (now ? 1 : 0) - (before ? 1 : 0);
    }

    /** A copy of the row with flag "1" when the user has a row for it in the table, else "0". */
    private static JsonObject flagged(ApiServer.Request r, JsonObject row, String key, String table, String field, String flag) {
        JsonObject copy = row.deepCopy();
        copy.addProperty(flag, mine(r, table, field, Store.text(row, key), optionalRegistrantId(r)).isEmpty() ? "0" : "1");
        return copy;
    }

    /** The row whose field holds the value; refuses an unknown one. */
    private static JsonObject known(ApiServer.Request r, String table, String field, String value) {
        JsonObject row = r.store.find(table, field, value);
        if (row == null) {
            throw new ApiServer.ApiError("404", "Unknown " + table + " " + value);
        }
        return row;
    }

    private static JsonObject registrant(ApiServer.Request r, String id) {
        JsonObject registrant = r.store.find("registrant", "id", id);
        return registrant == null ? new JsonObject() : registrant;
    }

    private static List<String> roles(ApiServer.Request r, String registrantId) {
        return Arrays.asList(text(registrant(r, registrantId), "reg_roles", "attendee").toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
    }

    /** Adds delta to a counter field kept as text. */
    private static void count(JsonObject row, String field, int delta) {
        row.addProperty(field, String.valueOf(Integer.parseInt(text(row, field, "0")) + delta));
    }

    private static JsonObject object(String... nameValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            object.addProperty(nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    private static JsonObject rows(String table, JsonObject... rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return data(table, array);
    }

    private static JsonObject data(String table, JsonArray rows) {
        JsonObject data = new JsonObject();
        data.add(table, rows);
        return data;
    }

    private static String text(JsonObject row, String field, String fallback) {
        String value = Store.text(row, field);
        return value == null ? fallback : value;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
