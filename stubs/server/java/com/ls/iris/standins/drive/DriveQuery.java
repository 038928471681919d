// Stand-in for Google Drive's REST v2 service: the search grammar of files.list's "q" parameter.
package com.ls.iris.standins.drive;

import com.ls.iris.standins.drive.DriveAccount.Failure;
import com.ls.iris.standins.drive.DriveAccount.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Parses q into a predicate. Terms: {@code 'id' in parents} (id may be 'root'), {@code mimeType} and
 * {@code title} with = or != and a string, {@code trashed}, {@code hidden} and
 * {@code starred} with = or != true|false, and {@code properties has { key='k' and value='v' and
 * visibility='PUBLIC' }}; joined with and, or, not and parentheses. Strings are single-quoted with
 * backslash escapes. Anything else is a 400.
 */
final class DriveQuery {
    private record Tok(char kind, String text) { } // kind: 's' string, 'w' word, 'p' punctuation

    private final List<Tok> toks = new ArrayList<>();
    private final DriveAccount account;
    private int pos;

    private DriveQuery(String q, DriveAccount account) {
        this.account = account;
        for (int i = 0; i < q.length(); ) {
            final char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                final StringBuilder sb = new StringBuilder();
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) sb.append(q.charAt(i) == '\\' && i + 1 < q.length() ? q.charAt(++i) : q.charAt(i));
                if (i++ >= q.length()) throw invalid("unterminated string");
                toks.add(new Tok('s', sb.toString()));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                final int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) i++;
                toks.add(new Tok('w', q.substring(start, i)));
            } else if ("=(){}".indexOf(c) >= 0 || q.startsWith("!=", i)) {
                final int len = c == '!' ? 2 : 1;
                toks.add(new Tok('p', q.substring(i, i += len)));
            } else {
                throw invalid("unexpected '" + c + "'");
            }
        }
    }

    /** A null or blank q matches every file. */
    static Predicate<Node> parse(String q, DriveAccount account) {
        if (q == null || q.isBlank()) return n -> true;
        final DriveQuery p = new DriveQuery(q, account);
        final Predicate<Node> result = p.or();
        if (p.pos != p.toks.size()) throw invalid("unexpected '" + p.toks.get(p.pos).text + "'");
        return result;
    }

    private static Failure invalid(String why) {
        return new Failure(400, "invalid", "Invalid query: " + why);
    }

    private Tok next() {
        if (pos >= toks.size()) throw invalid("unexpected end");
        return toks.get(pos++);
    }

    private boolean accept(String word) {
        final boolean match = pos < toks.size() && toks.get(pos).kind != 's' && toks.get(pos).text.equalsIgnoreCase(word);
        if (match) pos++;
        return match;
    }

    private void expect(String word) {
        if (!accept(word)) throw invalid("expected " + word);
    }

    private Predicate<Node> or() {
        Predicate<Node> p = and();
        while (accept("or")) p = p.or(and());
        return p;
    }

    private Predicate<Node> and() {
        Predicate<Node> p = unary();
        while (accept("and")) p = p.and(unary());
        return p;
    }

    private Predicate<Node> unary() {
        if (accept("not")) return unary().negate();
        if (accept("(")) {
            final Predicate<Node> p = or();
            expect(")");
            return p;
        }
        final Tok t = next();
        if (t.kind == 's') {
            expect("in");
            expect("parents");
            final String parent = account.resolve(t.text);
            return n -> n.parents.contains(parent);
        }
        if (t.kind != 'w') throw invalid("unexpected '" + t.text + "'");
        switch (t.text) {
            case "properties": return properties();
            case "mimeType": return compare(n -> n.mimeType, false);
            case "title": return compare(n -> n.title, false);
            case "trashed": return compare(account::isTrashed, true);
            case "hidden": return compare(n -> n.hidden, true);
            case "starred": return compare(n -> n.starred, true);
            // Only the terms listed above are known here. Drive also accepts others, such as title
            // contains 'x', fullText contains 'x' or modifiedDate > '...'; this stub refuses those
            // with a 400 "unknown term".
            default: throw invalid("unknown term " + t.text);
        }
    }

    /** field = value or field != value; the value is a quoted string, or true/false for a boolean field. */
    private Predicate<Node> compare(Function<Node, Object> field, boolean isBoolean) {
        final boolean not = accept("!=");
        if (!not) expect("=");
        final Tok t = next();
        if (isBoolean ? t.kind != 'w' || !t.text.matches("true|false") : t.kind != 's') throw invalid("bad value " + t.text);
        final Object want = isBoolean ? (Object) Boolean.valueOf(t.text) : t.text;
        return n -> want.equals(field.apply(n)) != not;
    }

    private Predicate<Node> properties() {
        expect("has");
        expect("{");
        String key = null, value = null, visibility = null;
        do {
            final Tok name = next(), eq = next(), v = next();
            if (!eq.text.equals("=") || v.kind != 's') throw invalid("bad property clause");
            switch (name.text) {
                case "key": key = v.text; break;
                case "value": value = v.text; break;
                case "visibility": visibility = v.text; break;
                default: throw invalid("unknown property field " + name.text);
            }
        } while (accept("and"));
        expect("}");
        final String k = key, val = value, vis = visibility;
        return n -> n.properties.stream().anyMatch(p -> (k == null || k.equals(p[0]))
                && (val == null || val.equals(p[1])) && (vis == null || vis.equalsIgnoreCase(p[2])));
    }
}
