package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's server: the folders of an account's secret cloud (the requests miyun-* of
 * MessageManager), kept in memory while the server runs. A folder is made, renamed and deleted by its owner;
 * its name is unique among the owner's folders; a file (a message, by its sequence number) is moved into one of them.
 * The file store keeps no quota: the capacity has no limit.
 */
final class Miyun {
    static final String[] NAMES = {"miyun-directories", "miyun-classify-check", "miyun-classify-create",
            "miyun-classify-modify", "miyun-classify-delete", "miyun-capacity", "miyun-file-move"};

    /** Per account: its folders, id -> name. The ids below 100 are the server's own; the users' start at 100. */
    private static final Map<String, Map<Long, String>> folders = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(100);
    /** Per account: the folder each of its files (by the message's sequence number) is in. */
    private static final Map<String, Map<String, Long>> filed = new ConcurrentHashMap<>();

    private Miyun() { }

    /** The answer to request name of user with parameters p; null when the name is not one of these. */
    static MessageLite answer(String name, String user, Map<String, String> p) {
        Map<Long, String> mine = folders.computeIfAbsent(user, k -> new ConcurrentSkipListMap<>());
        String folderName = p.getOrDefault("name", "").trim();
        long id = p.containsKey("id") ? Long.parseLong(p.get("id")) : -1;
        switch (name) {
            case "miyun-directories": {
                Akeychat.MiyunDirectoryListResponse.Builder b = Akeychat.MiyunDirectoryListResponse.newBuilder().setResult(AkIqs.ok());
                for (Map.Entry<Long, String> f : mine.entrySet())
                    b.addDirectories(Akeychat.MiyunDirectory.newBuilder().setDirectoryId(f.getKey()).setName(f.getValue()).setCount(0));
                return b.build();
            }
            case "miyun-classify-check":
                return nameTaken(mine, folderName, -1);
            case "miyun-classify-create": {
                Akeychat.OpBaseResult r = nameTaken(mine, folderName, -1);
                if (r.getReturnCode() == 0) mine.put(nextId.getAndIncrement(), folderName);
                return r;
            }
            case "miyun-classify-modify": {
                if (!mine.containsKey(id)) return AkIqs.fail(1, "no such folder");
                Akeychat.OpBaseResult r = nameTaken(mine, folderName, id);
                if (r.getReturnCode() == 0) mine.put(id, folderName);
                return r;
            }
            case "miyun-classify-delete":
                return mine.remove(id) == null ? AkIqs.fail(1, "no such folder") : AkIqs.ok();
            case "miyun-file-move": {
                long dir = Long.parseLong(p.getOrDefault("directoryId", "-1"));
                if (!mine.containsKey(dir)) return AkIqs.fail(1, "no such folder");
                for (String seq : p.getOrDefault("seqNOs", "").split(","))
                    if (!seq.isEmpty()) filed.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).put(seq, dir);
                return AkIqs.ok();
            }
            case "miyun-capacity":
                return Akeychat.CloudCapacityResponse.newBuilder().setResult(AkIqs.ok()).setUsed(-1).setTotal(-1).build();
            default:
                return null;
        }
    }

    private static Akeychat.OpBaseResult nameTaken(Map<Long, String> mine, String name, long except) {
        if (name.isEmpty()) return AkIqs.fail(1, "empty name");
        for (Map.Entry<Long, String> f : mine.entrySet())
            if (f.getKey() != except && f.getValue().equals(name)) return AkIqs.fail(2, "a folder of that name exists");
        return AkIqs.ok();
    }
}
