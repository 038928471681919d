// Stand-in for Google Drive's REST v2 service: one account's files and folders and the operations on them.
package com.ls.iris.standins.drive;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** Not thread-safe: DriveServer calls it under its own lock. */
final class DriveAccount {
    static final String FOLDER = "application/vnd.google-apps.folder";
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /** An API error, answered with Drive's JSON error body. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;

        Failure(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }

        static Failure notFound(String fileId) {
            return new Failure(404, "notFound", "File not found: " + fileId);
        }
    }

    static final class Node {
        final String id;
        String title = "Untitled", mimeType, description;
        final List<String> parents = new ArrayList<>();
        List<String[]> properties = new ArrayList<>(); // {key, value, visibility}
        boolean trashed, hidden, starred; // trashed: explicitly; a file in a trashed folder is trashed too
        long created, modified, version = 1;
        byte[] content; // null for folders and the other Google types

        Node(String id, String mimeType) {
            this.id = id;
            this.mimeType = mimeType;
        }
    }

    final String name;
    final Node root;
    final Map<String, Node> nodes = new LinkedHashMap<>(); // in creation order; the root is not among them
    private final DriveServer server;

    DriveAccount(DriveServer server, String name) {
        this.server = server;
        this.name = name;
        root = new Node(newId("0A"), FOLDER);
        root.title = "My Drive";
        root.created = root.modified = server.stamp();
    }

    private static String newId(String prefix) {
        final StringBuilder sb = new StringBuilder(prefix);
        while (sb.length() < 28) sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    String resolve(String id) {
        return "root".equals(id) ? root.id : id;
    }

    Node get(String id) {
        final Node n = resolve(id).equals(root.id) ? root : nodes.get(id);
        if (n == null) throw Failure.notFound(id);
        return n;
    }

    boolean isTrashed(Node n) {
        return n.trashed || n.parents.stream().map(nodes::get).anyMatch(p -> p != null && isTrashed(p));
    }

    private void changed(Node n) {
        n.modified = server.stamp();
        n.version++;
    }

    Node insert(JsonObject meta, byte[] content, String contentType) {
        final Node n = new Node(newId("0B"), contentType != null ? contentType : "application/octet-stream");
        apply(n, meta);
        if (n.parents.isEmpty()) n.parents.add(root.id);
        if (!n.mimeType.startsWith("application/vnd.google-apps.")) n.content = content != null ? content : new byte[0];
        n.created = n.modified = server.stamp();
        nodes.put(n.id, n);
        return n;
    }

    /** Update and patch alike: the fields present in meta replace the stored ones; content replaces the content. */
    Node update(String id, JsonObject meta, byte[] content, String addParents, String removeParents) {
        final Node n = get(id);
        if (n == root) throw new Failure(403, "forbidden", "The root folder cannot be modified");
        apply(n, meta);
        if (addParents != null) for (String p : addParents.split(",")) addParent(n, p.trim(), false);
        if (removeParents != null) for (String p : removeParents.split(",")) n.parents.remove(resolve(p.trim()));
        if (content != null && n.content != null) n.content = content;
        changed(n);
        return n;
    }

    private void apply(Node n, JsonObject m) {
        final List<String> parents = new ArrayList<>(); // checked before anything changes
        if (present(m, "parents")) for (JsonElement e : m.getAsJsonArray("parents")) parents.add(parentFor(n, e.getAsJsonObject().get("id").getAsString()));
        if (present(m, "title")) n.title = m.get("title").getAsString();
        if (present(m, "mimeType")) n.mimeType = m.get("mimeType").getAsString();
        if (present(m, "description")) n.description = m.get("description").getAsString();
        if (present(m, "labels")) {
            final JsonObject l = m.getAsJsonObject("labels");
            if (present(l, "trashed")) n.trashed = l.get("trashed").getAsBoolean();
            if (present(l, "hidden")) n.hidden = l.get("hidden").getAsBoolean();
            if (present(l, "starred")) n.starred = l.get("starred").getAsBoolean();
        }
        if (present(m, "properties")) {
            // Drive keys a property by key and visibility: a later entry with the same pair replaces the value.
            final Map<String, String[]> props = new LinkedHashMap<>();
            for (JsonElement e : m.getAsJsonArray("properties")) {
                final JsonObject p = e.getAsJsonObject();
                if (!present(p, "key")) throw new Failure(400, "required", "Property key required");
                final String key = p.get("key").getAsString();
                final String vis = present(p, "visibility") ? p.get("visibility").getAsString().toUpperCase() : "PRIVATE";
                if (present(p, "value")) props.put(key + "\0" + vis, new String[] {key, p.get("value").getAsString(), vis});
                else props.remove(key + "\0" + vis);
            }
            n.properties = new ArrayList<>(props.values());
        }
        if (present(m, "parents")) {
            n.parents.clear();
            parents.stream().distinct().forEach(n.parents::add);
        }
    }

    private static boolean present(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /** The real id of parentId, checked to be a folder that may hold n. */
    private String parentFor(Node n, String parentId) {
        final Node parent = get(parentId);
        if (!FOLDER.equals(parent.mimeType)) throw new Failure(400, "invalidParent", "Not a folder: " + parentId);
        if (n == root || isInside(parent, n)) throw new Failure(400, "invalidParent", "A folder cannot be inside itself");
        return parent.id;
    }

    private boolean isInside(Node n, Node folder) {
        return n == folder || n.parents.stream().map(nodes::get).anyMatch(p -> p != null && isInside(p, folder));
    }

    String addParent(Node n, String parentId, boolean stamp) {
        final String id = parentFor(n, parentId);
        if (!n.parents.contains(id)) n.parents.add(id);
        if (stamp) changed(n);
        return id;
    }

    void removeParent(Node n, String parentId) {
        if (!n.parents.remove(resolve(parentId))) throw new Failure(404, "notFound", "Parent not found: " + parentId);
        changed(n);
    }

    /** touch (trashed null), trash or untrash: each bumps modifiedDate. */
    Node touch(String id, Boolean trashed) {
        final Node n = get(id);
        if (n == root && trashed != null) throw new Failure(403, "forbidden", "The root folder cannot be trashed");
        if (trashed != null) n.trashed = trashed;
        changed(n);
        return n;
    }

    /** Deletes the file for good; a deleted folder takes along the files it leaves without a parent. */
    void delete(String id) {
        final Node n = get(id);
        if (n == root) throw new Failure(403, "forbidden", "The root folder cannot be deleted");
        remove(n);
    }

    private void remove(Node n) {
        nodes.remove(n.id);
        for (Node c : new ArrayList<>(nodes.values())) {
            if (nodes.containsKey(c.id) && c.parents.remove(n.id) && c.parents.isEmpty()) remove(c);
        }
    }

    /** The file resource as files.get returns it. */
    Map<String, Object> json(Node n) {
        // The map carries only part of the real Drive v2 file resource: fields that resource has,
        // such as etag, alternateLink, owners and lastModifyingUser, are never set here.
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", n.id);
        m.put("selfLink", server.rootUrl() + "drive/v2/files/" + n.id);
        m.put("title", n.title);
        m.put("mimeType", n.mimeType);
        if (n.description != null) m.put("description", n.description);
        // Only starred, hidden and trashed are given, whereas the real v2 labels object also
        // carries restricted and viewed.
        m.put("labels", Map.of("starred", n.starred, "hidden", n.hidden, "trashed", isTrashed(n)));
        if (n.trashed) m.put("explicitlyTrashed", true);
        m.put("createdDate", RFC3339.format(Instant.ofEpochMilli(n.created)));
        m.put("modifiedDate", RFC3339.format(Instant.ofEpochMilli(n.modified)));
        m.put("version", String.valueOf(n.version));
        final List<Object> parents = new ArrayList<>();
        for (String p : n.parents) parents.add(parentJson(p));
        m.put("parents", parents);
        if (!n.properties.isEmpty()) {
            final List<Object> props = new ArrayList<>();
            for (String[] p : n.properties) props.add(Map.of("kind", "drive#property", "key", p[0], "value", p[1], "visibility", p[2]));
            m.put("properties", props);
        }
        if (n.content != null) {
            // Stable for the file's life; GET with the owner's bearer token (see DriveServer), 404 once trashed or deleted.
            m.put("downloadUrl", server.rootUrl() + "download/" + n.id + "?e=download");
            if (n.title.lastIndexOf('.') >= 0) m.put("fileExtension", n.title.substring(n.title.lastIndexOf('.') + 1));
            m.put("md5Checksum", md5(n.content));
            m.put("fileSize", String.valueOf(n.content.length));
        }
        return m;
    }

    Map<String, Object> parentJson(String parentId) {
        return Map.of("kind", "drive#parentReference", "id", parentId, "isRoot", parentId.equals(root.id),
                "parentLink", server.rootUrl() + "drive/v2/files/" + parentId);
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
