package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's server: the votes and scored reviews of groups (ManagerIQ requests muc-vote-* and
 * muc-review-*, parameters as GroupManager sends them) and their settings (group-info-set), kept in memory while
 * the server runs and read back by a login's group sync (group-info: one JSON object of the keys and values).
 */
public class GroupTasks {
    public static final String[] NAMES = {
            "muc-vote-create", "muc-vote-do", "muc-vote-info", "muc-vote-list", "muc-vote-option", "muc-vote-close",
            "muc-vote-delete", "muc-review-create", "muc-review-do", "muc-review-info", "muc-review-list",
            "muc-review-close", "muc-review-delete", "group-info-set", "group-info",
    };

    private static class Vote {
        Akeychat.MucVoteInfo info;
        final Map<String, Akeychat.UserMucVoteResult> ballots = new ConcurrentHashMap<>();
    }

    private static class Review {
        Akeychat.MucReviewInfo info;
        final Map<String, Akeychat.UserMucReviewResult> scores = new ConcurrentHashMap<>();
    }

    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Vote> votes = new ConcurrentHashMap<>();
    private final Map<Long, Review> reviews = new ConcurrentHashMap<>();
    /** The settings of each group (sign-in switch, votes allowed...), as the members set them. */
    private final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();

    /** The answer to request name of user with parameters p; null when the name is not one of these. */
    public MessageLite answer(String name, String user, Map<String, String> p) throws Exception {
        String group = p.getOrDefault("group", "");
        switch (name) {
            case "muc-vote-create": {
                JsonArray options = array(p.getOrDefault("options", "[]"));
                if (p.getOrDefault("subject", "").isEmpty() || options.size() < 2)
                    return Akeychat.MucVoteCreateResponse.newBuilder().setResult(AkIqs.fail(1, "a subject and two options are needed")).build();
                Akeychat.MucVoteInfo.Builder b = Akeychat.MucVoteInfo.newBuilder().setMucVoteId(ids.incrementAndGet())
                        .setMucroomname(group).setOriginator(user).setSubject(p.get("subject"))
                        .setMaxUserOptionCount(Integer.parseInt(p.getOrDefault("maxUserOptionCount", "1")))
                        .setStatus(Akeychat.TaskStatus.Running).setVisiblePersonnel(visibility(p))
                        .addAllAttachmentList(attachments(p));
                for (int i = 0; i < options.size(); i++) b.addOptionList(options.get(i).getAsString());
                Vote v = new Vote();
                v.info = b.build();
                votes.put(v.info.getMucVoteId(), v);
                return Akeychat.MucVoteCreateResponse.newBuilder().setResult(AkIqs.ok()).setMucVoteId(v.info.getMucVoteId()).build();
            }
            case "muc-vote-do": {
                Vote v = votes.get(id(p, "voteId"));
                Akeychat.MucVoteResponse.Builder r = Akeychat.MucVoteResponse.newBuilder();
                if (v == null) return r.setResult(AkIqs.fail(2, "no such vote")).build();
                if (v.info.getStatus() == Akeychat.TaskStatus.Closed) return r.setResult(AkIqs.fail(3, "the vote is closed")).build();
                JsonArray picked = array(p.getOrDefault("optionIndexes", "[]"));
                if (picked.size() == 0 || picked.size() > v.info.getMaxUserOptionCount())
                    return r.setResult(AkIqs.fail(4, "pick 1 to " + v.info.getMaxUserOptionCount() + " options")).build();
                Akeychat.UserMucVoteResult.Builder ballot = Akeychat.UserMucVoteResult.newBuilder().setVoter(user)
                        .setFeedback(p.getOrDefault("feedback", ""));
                for (int i = 0; i < picked.size(); i++) {
                    int o = picked.get(i).getAsInt();
                    if (o < 0 || o >= v.info.getOptionListCount()) return r.setResult(AkIqs.fail(4, "no option " + o)).build();
                    ballot.addOptionIndex(o);
                }
                v.ballots.put(user, ballot.build());
                return r.setResult(AkIqs.ok()).build();
            }
            case "muc-vote-info": {
                Vote v = votes.get(id(p, "voteId"));
                if (v == null) return Akeychat.MucVoteInfoQueryResponse.newBuilder().setResult(AkIqs.fail(2, "no such vote")).build();
                return Akeychat.MucVoteInfoQueryResponse.newBuilder().setResult(AkIqs.ok()).setMucVoteInfo(withResult(v, user)).build();
            }
            case "muc-vote-list": {
                Akeychat.MucVoteInfoListResponse.Builder b = Akeychat.MucVoteInfoListResponse.newBuilder().setResult(AkIqs.ok());
                votes.values().stream().filter(v -> v.info.getMucroomname().equals(group))
                        .sorted((x, y) -> Long.compare(y.info.getMucVoteId(), x.info.getMucVoteId()))
                        .forEach(v -> b.addMucVoteList(withResult(v, user)));
                return b.build();
            }
            case "muc-vote-option": {
                Vote v = votes.get(id(p, "voteId"));
                Akeychat.MucVoteOptionResultResponse.Builder b = Akeychat.MucVoteOptionResultResponse.newBuilder();
                if (v == null) return b.setResult(AkIqs.fail(2, "no such vote")).build();
                int o = Integer.parseInt(p.getOrDefault("optionIndex", "-1"));
                for (Akeychat.UserMucVoteResult u : v.ballots.values()) if (u.getOptionIndexList().contains(o)) b.addVoterList(u.getVoter());
                return b.setResult(AkIqs.ok()).build();
            }
            case "muc-vote-close":
            case "muc-vote-delete": {
                Vote v = votes.get(id(p, "voteId"));
                Akeychat.OpBaseResult res = v == null ? AkIqs.fail(2, "no such vote")
                        : !v.info.getOriginator().equals(user) ? AkIqs.fail(5, "only the one who started the vote may do this") : AkIqs.ok();
                if (res.getReturnCode() == 0) {
                    if (name.endsWith("close")) v.info = v.info.toBuilder().setStatus(Akeychat.TaskStatus.Closed).build();
                    else votes.remove(v.info.getMucVoteId());
                }
                return name.endsWith("close") ? Akeychat.MucVoteCloseResponse.newBuilder().setResult(res).build()
                        : Akeychat.MucVoteDeleteResponse.newBuilder().setResult(res).build();
            }
            case "muc-review-create": {
                List<Akeychat.MucReviewItem> items = new ArrayList<>();
                for (Akeychat.MucReviewItem i : items(p)) items.add(i.toBuilder().setItemId(items.size() + 1).build());
                if (p.getOrDefault("subject", "").isEmpty() || items.isEmpty())
                    return Akeychat.MucReviewCreateResponse.newBuilder().setResult(AkIqs.fail(1, "a subject and an index are needed")).build();
                Review rv = new Review();
                rv.info = Akeychat.MucReviewInfo.newBuilder().setMucReviewId(ids.incrementAndGet()).setMucroomname(group)
                        .setOriginator(user).setSubject(p.get("subject")).setStatus(Akeychat.TaskStatus.Running)
                        .setVisiblePersonnel(visibility(p)).addAllMucReviewItemList(items).addAllAttachmentList(attachments(p)).build();
                reviews.put(rv.info.getMucReviewId(), rv);
                return Akeychat.MucReviewCreateResponse.newBuilder().setResult(AkIqs.ok()).setMucReviewId(rv.info.getMucReviewId()).build();
            }
            case "muc-review-do": {
                Review rv = reviews.get(id(p, "reviewId"));
                Akeychat.MucReviewResponse.Builder r = Akeychat.MucReviewResponse.newBuilder();
                if (rv == null) return r.setResult(AkIqs.fail(2, "no such review")).build();
                if (rv.info.getStatus() == Akeychat.TaskStatus.Closed) return r.setResult(AkIqs.fail(3, "the review is closed")).build();
                List<Akeychat.MucReviewItem> scores = items(p);
                if (scores.size() != rv.info.getMucReviewItemListCount()) return r.setResult(AkIqs.fail(4, "score every index")).build();
                rv.scores.put(user, Akeychat.UserMucReviewResult.newBuilder().setReviewer(user)
                        .setFeedback(p.getOrDefault("feedback", "")).addAllMucReviewItemList(scores).build());
                return r.setResult(AkIqs.ok()).build();
            }
            case "muc-review-info": {
                Review rv = reviews.get(id(p, "reviewId"));
                if (rv == null) return Akeychat.MucReviewInfoQueryResponse.newBuilder().setResult(AkIqs.fail(2, "no such review")).build();
                return Akeychat.MucReviewInfoQueryResponse.newBuilder().setResult(AkIqs.ok()).setMucReviewInfo(withResult(rv, user)).build();
            }
            case "muc-review-list": {
                Akeychat.MucReviewInfoListResponse.Builder b = Akeychat.MucReviewInfoListResponse.newBuilder().setResult(AkIqs.ok());
                reviews.values().stream().filter(r -> r.info.getMucroomname().equals(group))
                        .sorted((x, y) -> Long.compare(y.info.getMucReviewId(), x.info.getMucReviewId()))
                        .forEach(r -> b.addMucReviewList(withResult(r, user)));
                return b.build();
            }
            case "muc-review-close":
            case "muc-review-delete": {
                Review rv = reviews.get(id(p, "reviewId"));
                Akeychat.OpBaseResult res = rv == null ? AkIqs.fail(2, "no such review")
                        : !rv.info.getOriginator().equals(user) ? AkIqs.fail(5, "only the one who started the review may do this") : AkIqs.ok();
                if (res.getReturnCode() == 0) {
                    if (name.endsWith("close")) rv.info = rv.info.toBuilder().setStatus(Akeychat.TaskStatus.Closed).build();
                    else reviews.remove(rv.info.getMucReviewId());
                }
                return name.endsWith("close") ? Akeychat.MucReviewCloseResponse.newBuilder().setResult(res).build()
                        : Akeychat.MucReviewDeleteResponse.newBuilder().setResult(res).build();
            }
            case "group-info-set": {
                JsonArray keys = array(p.getOrDefault("keys", "[]"));
                JsonArray values = array(p.getOrDefault("values", "[]"));
                boolean memberFlag = keys.size() == 1 && values.size() == 2; // one key with a member and its flag (on/off the key's list)
                if (group.isEmpty() || keys.size() == 0 || keys.size() != values.size() && !memberFlag) return AkIqs.fail(1, "keys and values must pair up");
                Map<String, String> g = settings.computeIfAbsent(group, k -> new ConcurrentHashMap<>());
                if (memberFlag) { // the list of the key; special attention is each member's own list
                    String key = keys.get(0).getAsString().equals("special_attention") ? "special_attention/" + user : keys.get(0).getAsString();
                    JsonArray list = array(g.getOrDefault(key, "[]"));
                    list.remove(values.get(0));
                    if (Boolean.parseBoolean(values.get(1).getAsString())) list.add(values.get(0));
                    g.put(key, list.toString());
                    return AkIqs.ok();
                }
                for (int i = 0; i < keys.size(); i++) g.put(keys.get(i).getAsString(), values.get(i).getAsString());
                return AkIqs.ok();
            }
            case "group-info": {
                com.google.gson.JsonObject j = new com.google.gson.JsonObject();
                settings.getOrDefault(group, Map.of()).forEach(j::addProperty);
                return Akeychat.JsonListResponse.newBuilder().setResult(AkIqs.ok()).addItems(j.toString()).build();
            }
            default:
                return null;
        }
    }

    /** The vote with its count so far, the asker's own ballot and everybody's. */
    private static Akeychat.MucVoteInfo withResult(Vote v, String user) {
        int[] counts = new int[v.info.getOptionListCount()];
        Akeychat.MucVoteResult.Builder r = Akeychat.MucVoteResult.newBuilder().setTotalCount(v.ballots.size());
        for (Akeychat.UserMucVoteResult u : v.ballots.values()) {
            for (int o : u.getOptionIndexList()) counts[o]++;
            r.addUserVoteResultList(u);
        }
        for (int c : counts) r.addOptionCount(c);
        if (v.ballots.containsKey(user)) r.setMyVotedResult(v.ballots.get(user));
        return v.info.toBuilder().setResult(r).build();
    }

    private static Akeychat.MucReviewInfo withResult(Review rv, String user) {
        Akeychat.MucReviewResult.Builder r = Akeychat.MucReviewResult.newBuilder().addAllUserReviewResultList(rv.scores.values());
        if (rv.scores.containsKey(user)) r.setMyReviewResult(rv.scores.get(user));
        return rv.info.toBuilder().setResult(r).build();
    }

    private static JsonArray array(String json) {
        return JsonParser.parseString(json.isEmpty() ? "[]" : json).getAsJsonArray();
    }

    private static long id(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Akeychat.VisiblePersonnel visibility(Map<String, String> p) {
        String v = p.getOrDefault("visiblePersonnel", "");
        return v.isEmpty() ? Akeychat.VisiblePersonnel.ALL : Akeychat.VisiblePersonnel.valueOf(v);
    }

    private static List<Akeychat.AttachmentInfo> attachments(Map<String, String> p) throws Exception {
        List<Akeychat.AttachmentInfo> l = new ArrayList<>();
        JsonArray a = array(p.getOrDefault("attachments", "[]"));
        for (int i = 0; i < a.size(); i++) l.add(Akeychat.AttachmentInfo.parseFrom(Base64.getDecoder().decode(a.get(i).getAsString())));
        return l;
    }

    private static List<Akeychat.MucReviewItem> items(Map<String, String> p) throws Exception {
        List<Akeychat.MucReviewItem> l = new ArrayList<>();
        JsonArray a = array(p.getOrDefault("items", "[]"));
        for (int i = 0; i < a.size(); i++) l.add(Akeychat.MucReviewItem.parseFrom(Base64.getDecoder().decode(a.get(i).getAsString())));
        return l;
    }
}
