/*
 * Splits select-list text into items and turns each item into a PropertyField. parseFrom tokenizes
 * the text, cuts the tokens at commas outside parentheses and stores each item's tokens with
 * blanks trimmed from both ends. createPropertyFields then reads each item on its own: it takes
 * off a trailing alias, maps a lone path straight to a field, and otherwise rebuilds the
 * expression text while recording each property path it contains in a PropertySegExpress. Parsing
 * happens once, and each createPropertyFields call builds new fields from the stored tokens.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;

/**
 * A parsed select list: comma-separated items, each a property path ({@code a.b.c}, {@code *},
 * {@code entry.*}) or an expression (functions, aggregates, arithmetic, {@code case when},
 * string and number literals), optionally followed by an alias ({@code x as y} or {@code x y}).
 */
public final class SelectFields {

    /**
     * Words that are never taken as property paths or aliases, matched case-insensitively through
     * Token.isKeyword.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "between", "distinct", "as", "exists", "true", "false"));
    /** Keywords that end an operand, so a name after them is an alias. */
    private static final Set<String> OPERAND_KEYWORDS = new HashSet<>(Arrays.asList("end", "null", "true", "false"));

    /**
     * QUOTED is double-quoted text, which can serve as an alias, and STRING is single-quoted text.
     * SPACE is a run of blanks collapsed to one space, and OTHER is any operator or other
     * character.
     */
    private enum Kind { NAME, NUMBER, STRING, QUOTED, SPACE, OPEN, CLOSE, COMMA, OTHER }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean isKeyword() {
            return kind == Kind.NAME && KEYWORDS.contains(text.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * One token list per select item, never empty and with no leading or trailing SPACE token.
     */
    private final List<List<Token>> items;

    private SelectFields(List<List<Token>> items) {
        this.items = items;
    }

    /**
     * @throws IllegalArgumentException for unbalanced parentheses or an unterminated quote
     */
    public static SelectFields parseFrom(String text) {
        List<List<Token>> items = new ArrayList<>();
        List<Token> item = new ArrayList<>();
        // Parenthesis depth, so a comma inside a call such as round(qty, 2) does not split the
        // item.
        int depth = 0;
        // A null text parses as empty text and yields no items.
        for (Token t : tokenize(text == null ? "" : text)) {
            if (t.kind == Kind.COMMA && depth == 0) {
                addItem(items, item);
                item = new ArrayList<>();
                continue;
            }
            depth += t.kind == Kind.OPEN ? 1 : t.kind == Kind.CLOSE ? -1 : 0;
            // A ')' with no open '(' throws at once; unclosed '(' are caught after the loop.
            if (depth < 0) {
                throw error(text);
            }
            item.add(t);
        }
        if (depth != 0) {
            throw error(text);
        }
        // The last item has no trailing comma; addItem drops it when it is blank, so empty text or
        // a trailing comma adds nothing.
        addItem(items, item);
        return new SelectFields(items);
    }

    /**
     * Trims SPACE tokens from both ends and stores a copy of what remains, so an item between two
     * adjacent commas is skipped rather than stored empty.
     */
    private static void addItem(List<List<Token>> items, List<Token> item) {
        int from = 0;
        int to = item.size();
        while (from < to && item.get(from).kind == Kind.SPACE) {
            from++;
        }
        while (to > from && item.get(to - 1).kind == Kind.SPACE) {
            to--;
        }
        if (from < to) {
            items.add(new ArrayList<>(item.subList(from, to)));
        }
    }

    private static IllegalArgumentException error(String text) {
        return new IllegalArgumentException(BosRes.get("bos-ormengine", "SelectFields_0",
                "The select fields are not well formed: {0}", text));
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            Kind kind;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                // Whatever the run of whitespace, the token text is one space, so the expression
                // text built later has normalized spacing.
                tokens.add(new Token(Kind.SPACE, " "));
                i = j;
                continue;
            } else if (c == '\'' || c == '"') {
                // a doubled quote stands for the quote itself
                while (true) {
                    // Reaching the end before the closing quote throws; the token text keeps both
                    // quotes and any doubled quotes as written.
                    if (j >= n) {
                        throw error(s);
                    }
                    if (s.charAt(j) == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    j++;
                }
                kind = c == '\'' ? Kind.STRING : Kind.QUOTED;
            } else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(s.charAt(j)))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                kind = Kind.NUMBER;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
                // Names run through dots, so a path such as entry.qty is a single NAME token.
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#.".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                // A name ending in a dot takes a following '*', so entry.* becomes one NAME; a
                // bare '*' stays an OTHER token.
                if (s.charAt(j - 1) == '.' && j < n && s.charAt(j) == '*') {
                    j++;
                }
                kind = Kind.NAME;
            } else if (c == '(') {
                kind = Kind.OPEN;
            } else if (c == ')') {
                kind = Kind.CLOSE;
            } else if (c == ',') {
                kind = Kind.COMMA;
            } else {
                // Only these two-character operators are kept whole; any other character is a
                // one-character OTHER token.
                if (j < n && Arrays.asList("<=", ">=", "<>", "!=", "||").contains(s.substring(i, j + 1))) {
                    j++;
                }
                kind = Kind.OTHER;
            }
            tokens.add(new Token(kind, s.substring(i, j)));
            i = j;
        }
        return tokens;
    }

    /**
     * A new, mutable list of fields as written. A path gives its object path without the root
     * ({@code entry.qty}: object {@code entry}, name {@code qty}; {@code billno}: object ""); an
     * expression gives a field of object rootObjName, named by its text, whose segments hold the
     * property paths as written and whose field map has them under {@code rootObjName.path}.
     */
    public List<PropertyField> createPropertyFields(String rootObjName) {
        List<PropertyField> fields = new ArrayList<>(items.size());
        for (List<Token> item : items) {
            fields.add(createPropertyField(item, rootObjName));
        }
        return fields;
    }

    /**
     * Example: sum(e.qty) as total cuts at 'as' and drops the blank before it. The expression
     * sum(e.qty) becomes a field named sum(e.qty) with alias total, whose segments are the string
     * sum(, the property e.qty and the string ).
     */
    private static PropertyField createPropertyField(List<Token> item, String root) {
        // Indices of the non-blank tokens; stored items are never empty, so there is at least one.
        List<Integer> solid = new ArrayList<>();
        for (int i = 0; i < item.size(); i++) {
            if (item.get(i).kind != Kind.SPACE) {
                solid.add(i);
            }
        }
        int n = solid.size();
        int end = item.size();
        String alias = null;
        Token last = item.get(solid.get(n - 1));
        boolean aliasToken = (last.kind == Kind.NAME && !last.isKeyword()) || last.kind == Kind.QUOTED;
        // The x as y form needs at least three solid tokens. Without 'as', the last name is an
        // alias only when the token before it finishes an operand, so qty q is aliased but a + b
        // is not.
        if (n >= 3 && aliasToken && item.get(solid.get(n - 2)).text.equalsIgnoreCase("as")) {
            end = solid.get(n - 2);
        } else if (n >= 2 && aliasToken && endsOperand(item.get(solid.get(n - 2)))) {
            end = solid.get(n - 1);
        }
        if (end < item.size()) {
            // A quoted alias loses only its outer quotes; doubled quotes inside stay as written.
            alias = last.kind == Kind.QUOTED ? last.text.substring(1, last.text.length() - 1) : last.text;
            // Step back over the blank before the alias so the expression does not end in a space.
            while (item.get(end - 1).kind == Kind.SPACE) {
                end--;
            }
        }
        List<Token> expr = item.subList(0, end);
        Token first = expr.get(0);
        // A lone non-keyword name or '*' is a plain path and keeps its own object path and name.
        if (expr.size() == 1 && ((first.kind == Kind.NAME && !first.isKeyword()) || first.text.equals("*"))) {
            PropertySegExpress pse = new PropertySegExpress();
            PropertyField pf = property(first.text, alias, root, pse);
            pf.setPropertySegExpress(pse);
            return pf;
        }
        StringBuilder text = new StringBuilder();
        PropertySegExpress pse = new PropertySegExpress();
        boolean afterAs = false;
        for (int i = 0; i < expr.size(); i++) {
            Token t = expr.get(i);
            text.append(t.text);
            // A name is a property path unless it is a keyword, a function name followed by '(',
            // or the type after 'as' as in cast(x as int); those are added as plain text.
            if (t.kind == Kind.NAME && !t.isKeyword() && !afterAs && !followedByOpen(expr, i)) {
                property(t.text, null, root, pse);
            } else {
                pse.appendString(t.text);
            }
            // Blanks do not reset afterAs, so the word after 'as' is still recognised across a
            // space.
            if (t.kind != Kind.SPACE) {
                afterAs = t.text.equalsIgnoreCase("as");
            }
        }
        String name = text.toString();
        // Without an alias, the field's alias is its own expression text.
        PropertyField pf = new PropertyField(root, name, alias == null ? name : alias);
        pf.setPropertySegExpress(pse);
        return pf;
    }

    /** A field of a path, appended to pse as a property segment and put in its field map. */
    private static PropertyField property(String path, String alias, String root, PropertySegExpress pse) {
        // Example: entry.qty gives object entry and name qty, billno gives object "" and name
        // billno, and entry.* gives object entry and name *.
        int dot = path.lastIndexOf('.');
        PropertyField pf = new PropertyField(dot == -1 ? "" : path.substring(0, dot), path.substring(dot + 1), alias);
        pse.appendProperty(path);
        // The map key is prefixed with the root object name, while the segment keeps the path as
        // written.
        pse.putFieldMap(root + '.' + path, pf);
        return pf;
    }

    /**
     * True when t can finish an operand, so that a following name is an alias: a ')', a literal, a
     * quoted name, a non-keyword name, one of OPERAND_KEYWORDS such as end, or a bare '*'.
     */
    private static boolean endsOperand(Token t) {
        switch (t.kind) {
            case CLOSE:
            case NUMBER:
            case STRING:
            case QUOTED:
                return true;
            case NAME:
                return !t.isKeyword() || OPERAND_KEYWORDS.contains(t.text.toLowerCase(Locale.ENGLISH));
            default:
                return t.text.equals("*");
        }
    }

    /**
     * Looks past blanks to the next token; a name followed by '(' is a function call.
     */
    private static boolean followedByOpen(List<Token> expr, int i) {
        for (int j = i + 1; j < expr.size(); j++) {
            if (expr.get(j).kind != Kind.SPACE) {
                return expr.get(j).kind == Kind.OPEN;
            }
        }
        return false;
    }
}
