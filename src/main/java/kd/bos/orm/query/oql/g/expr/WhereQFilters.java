/*
 * Parses a where clause once into a small tree of Cond, And and Or nodes, then turns that tree
 * into a QFilter for each set of parameters. The constructor tokenizes the text and runs a
 * recursive-descent parser that moves the shared cursor pos through the tokens and numbers each
 * '?' in text order through paramCount; any token left unread is a syntax error. createQFilter
 * checks the parameter count and asks the root node to build. Values are resolved only at build
 * time, so one parsed instance can build filters for many parameter arrays.
 */
package kd.bos.orm.query.oql.g.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.bundle.BosRes;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterValue;

/**
 * Parses where-clause text into a filter tree, e.g. {@code name = ? and (qty > ? or status in
 * (?, ?))}. Operators: = != <> < <= > >= like, ilike, not like, in (...), not in (...), is null, is
 * not null, ftlike, match; and/or with parentheses (AND binds tighter). Values: numbers, quoted
 * strings, true/false, null, '?' placeholders (taken from the parameters in text order; an
 * {@code in (?)} given a collection or array takes it whole), or a property expression, which
 * becomes a {@link QFilterValue}. The left side is any text up to the operator, e.g.
 * {@code sum(qty)}.
 */
public class WhereQFilters {

    private final String text;
    private final List<Token> tokens;
    /**
     * Cursor into tokens, advanced by every parse method; each of them expects it to point at the
     * next unread token.
     */
    private int pos;
    /**
     * Count of '?' placeholders seen so far; each Param takes the current count as its index.
     */
    private int paramCount;
    private final Node root;

    private WhereQFilters(String text) {
        this.text = text;
        this.tokens = tokenize(text);
        this.root = parseOr();
        // Text such as a = 1 ) leaves tokens unread, and the error is reported at the first of
        // them.
        if (pos < tokens.size()) {
            throw error(tokens.get(pos).start);
        }
    }

    public static WhereQFilters parseFrom(String text) {
        // Any syntax error throws IllegalArgumentException giving the character position.
        return new WhereQFilters(text);
    }

    /**
     * Builds a new filter; the i-th '?' takes params[i].
     */
    public QFilter createQFilter(Object[] params) {
        // A null array counts as zero parameters; fewer than paramCount throw, and extra ones are
        // ignored.
        int n = params == null ? 0 : params.length;
        if (n < paramCount) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "WhereQFilters_1",
                    "The filter {0} needs {1} parameters, got {2}.", text, paramCount, n));
        }
        return root.build(params);
    }

    /**
     * The number of '?' placeholders, i.e. of parameters createQFilter consumes.
     */
    public int usedParamCount() {
        return paramCount;
    }

    // ---- parser

    private Node parseOr() {
        // An Or returned from a parenthesized group is flattened, so (a = 1 or b = 2) or c = 3
        // gives one Or of three conditions.
        List<Node> items = new ArrayList<>(2);
        do {
            Node n = parseAnd();
            items.addAll(n instanceof Or ? ((Or) n).items : List.of(n));
        } while (acceptWord("or"));
        return items.size() == 1 ? items.get(0) : new Or(items);
    }

    private Node parseAnd() {
        // The same flattening applies to AND, so And nodes never directly contain And nodes.
        List<Node> items = new ArrayList<>(2);
        do {
            Node n = parseFactor();
            items.addAll(n instanceof And ? ((And) n).items : List.of(n));
        } while (acceptWord("and"));
        return items.size() == 1 ? items.get(0) : new And(items);
    }

    private Node parseFactor() {
        // A '(' opens a group only when the token after its matching ')' is not a comparison
        // operator.
        if (is("(") && !isOperandParen()) {
            pos++;
            Node n = parseOr();
            expect(")");
            return n;
        }
        return parseCondition();
    }

    /**
     * Whether the '(' at pos opens an operand such as {@code (a + b) > 1} rather than a group.
     */
    private boolean isOperandParen() {
        // Example: in (a + b) > 1 the matching ')' is followed by '>', so the paren belongs to the
        // left side; in (a = 1 or b = 2) and c = 3 it is followed by 'and', so it opens a group.
        // With no matching ')' this returns false and the '(' is taken as a group.
        int depth = 0;
        for (int i = pos; i < tokens.size(); i++) {
            String t = tokens.get(i).text;
            if ("(".equals(t)) {
                depth++;
            } else if (")".equals(t) && --depth == 0) {
                return i + 1 < tokens.size() && isOperator(i + 1);
            }
        }
        return false;
    }

    private Node parseCondition() {
        int start = pos;
        int depth = 0;
        // The left side is every token up to the first operator outside parentheses, so in
        // sum(qty) > ? the property is sum(qty).
        while (pos < tokens.size() && (depth > 0 || !isOperator(pos))) {
            String t = tokens.get(pos).text;
            depth += "(".equals(t) ? 1 : ")".equals(t) ? -1 : 0;
            pos++;
        }
        // An operator in first place, or no operator before the end, is a syntax error.
        if (pos == start || pos >= tokens.size()) {
            throw error(pos < tokens.size() ? tokens.get(pos).start : text.length());
        }
        // The property is cut from the source text, so its inner spacing is kept as written.
        String property = text.substring(tokens.get(start).start, tokens.get(pos - 1).end).trim();
        String cp = tokens.get(pos++).text.toLowerCase(Locale.ENGLISH);
        // 'is' must be followed by 'null', with an optional 'not' between them; the condition
        // carries no value.
        if ("is".equals(cp)) {
            cp = acceptWord("not") ? "is not null" : "is null";
            if (!acceptWord("null")) {
                throw error(pos < tokens.size() ? tokens.get(pos).start : text.length());
            }
            return new Cond(property, cp, null);
        }
        if ("not".equals(cp)) {
            // 'not' forms a compound operator only with like, in or ilike; any other word is an
            // error at that word.
            String next = pos < tokens.size() ? tokens.get(pos++).text.toLowerCase(Locale.ENGLISH) : "";
            if (!"like".equals(next) && !"in".equals(next) && !"ilike".equals(next)) {
                throw error(tokens.get(pos - 1).start);
            }
            cp = "not " + next;
        }
        // Among the accepted operators, only in and not in end with "in"; their values are a
        // parenthesized comma list.
        if (cp.endsWith("in")) {
            expect("(");
            List<Value> items = new ArrayList<>();
            do {
                items.add(parseValue(true));
            } while (accept(","));
            expect(")");
            return new Cond(property, cp, new InList(items));
        }
        return new Cond(property, cp, parseValue(false));
    }

    private Value parseValue(boolean inList) {
        int start = pos;
        if (pos >= tokens.size()) {
            throw error(text.length());
        }
        // Each '?' takes the next index, so parameters bind in the order their placeholders appear
        // in the text.
        if (is("?")) {
            pos++;
            return new Param(paramCount++);
        }
        // A single literal token, optionally signed.
        boolean neg = is("-") && pos + 1 < tokens.size() && tokens.get(pos + 1).kind == 'n';
        // A literal counts only when the token after it ends the value. In qty > 1 + x the 1 is
        // followed by '+', so all of 1 + x becomes an expression.
        Token t = tokens.get(neg ? pos + 1 : pos);
        int after = neg ? pos + 2 : pos + 1;
        boolean single = after >= tokens.size() || isValueEnd(after, inList);
        if (single && t.kind != 'i' && t.kind != 'o') {
            pos = after;
            // Strings give their unquoted value with doubled quotes collapsed. Numbers go through
            // number with the sign prepended, so -5 becomes Integer -5.
            Object v = t.kind == 's' ? t.value : number(neg ? "-" + t.text : t.text);
            return params -> v;
        }
        // A lone identifier is a literal only for null, true or false; any other, as in a = b,
        // falls through and becomes a QFilterValue.
        if (single && t.kind == 'i' && !neg) {
            String w = t.text.toLowerCase(Locale.ENGLISH);
            if ("null".equals(w) || "true".equals(w) || "false".equals(w)) {
                pos = after;
                Object v = "null".equals(w) ? null : Boolean.valueOf(w);
                return params -> v;
            }
        }
        // Otherwise an expression up to and/or, ',' or an unbalanced ')'.
        int depth = 0;
        // Parentheses opened inside the expression are tracked, so only a ')' at depth 0 ends it,
        // for example the one closing a group or an IN list.
        while (pos < tokens.size() && (depth > 0 || !isValueEnd(pos, inList))) {
            String s = tokens.get(pos).text;
            depth += "(".equals(s) ? 1 : ")".equals(s) ? -1 : 0;
            pos++;
        }
        // Consuming no tokens, as in a = ), is an error at the current token.
        if (pos == start) {
            throw error(pos < tokens.size() ? tokens.get(pos).start : text.length());
        }
        String express = text.substring(tokens.get(start).start, tokens.get(pos - 1).end).trim();
        return params -> new QFilterValue(express);
    }

    /**
     * Commas end a value only inside an IN list.
     */
    private boolean isValueEnd(int i, boolean inList) {
        Token t = tokens.get(i);
        return ")".equals(t.text) || (inList && ",".equals(t.text))
                || (t.kind == 'i' && ("and".equalsIgnoreCase(t.text) || "or".equalsIgnoreCase(t.text)));
    }

    /**
     * Symbol operators are =, !=, <> and anything starting with < or >, which covers <, <=, > and
     * >= from the tokenizer. 'not' counts only when a word follows it; parseCondition then checks
     * that word.
     */
    private boolean isOperator(int i) {
        Token t = tokens.get(i);
        if (t.kind == 'o') {
            return t.text.equals("=") || t.text.equals("!=") || t.text.equals("<>") || t.text.startsWith("<")
                    || t.text.startsWith(">");
        }
        if (t.kind != 'i') {
            return false;
        }
        switch (t.text.toLowerCase(Locale.ENGLISH)) {
            case "like":
            case "ilike":
            case "in":
            case "is":
            case "ftlike":
            case "match":
                return true;
            case "not":
                return i + 1 < tokens.size() && tokens.get(i + 1).kind == 'i';
            default:
                return false;
        }
    }

    private static Object number(String s) {
        // Any dot makes a BigDecimal, which throws NumberFormatException on text such as 1.2.3;
        // Long.parseLong throws the same for integers beyond long range.
        if (s.indexOf('.') >= 0) {
            return new BigDecimal(s);
        }
        // Values that fit in an int become Integer and larger ones Long, so 3000000000 stays a
        // Long.
        long l = Long.parseLong(s);
        // Integer.valueOf keeps small values cached, so 1 is ORMConstants.ONE_INTEGER.
        return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
    }

    private boolean is(String s) {
        // A string token never matches, so a quoted '(' or ',' in a value is not taken as
        // punctuation.
        return pos < tokens.size() && tokens.get(pos).text.equals(s) && tokens.get(pos).kind != 's';
    }

    private boolean accept(String s) {
        if (is(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String w) {
        // Only identifier tokens count as words, compared case-insensitively.
        if (pos < tokens.size() && tokens.get(pos).kind == 'i' && tokens.get(pos).text.equalsIgnoreCase(w)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw error(pos < tokens.size() ? tokens.get(pos).start : text.length());
        }
    }

    /**
     * at is a character offset into text, not a token index.
     */
    private IllegalArgumentException error(int at) {
        return new IllegalArgumentException(BosRes.get("bos-ormengine", "WhereQFilters_0",
                "Syntax error in filter {0} at position {1}.", text, at));
    }

    // ---- tokens: i = identifier/word, n = number, s = string, o = operator or punctuation

    private static final class Token {
        /**
         * value is set only for strings and holds the text between the quotes with doubled quotes
         * collapsed. start and end are character offsets used to cut property and expression text
         * from the source.
         */
        final char kind;
        final String text;
        final String value;
        final int start;
        final int end;

        Token(char kind, String text, String value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private List<Token> tokenize(String s) {
        List<Token> ret = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            // Whitespace only separates tokens and produces none.
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder v = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw error(st);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        // A doubled quote adds one quote to the value and does not end the string;
                        // running off the end throws at the opening quote.
                        if (i < n && s.charAt(i) == '\'') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    v.append(d);
                }
                ret.add(new Token('s', s.substring(st, i), v.toString(), st, i));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                ret.add(new Token('n', s.substring(st, i), null, st, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                // Dots are part of identifiers, so entry.qty is one token, and a number cannot
                // start with a dot here.
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                ret.add(new Token('i', s.substring(st, i), null, st, i));
            } else {
                // Only these four pairs are joined; every other character, including '?', '(' and
                // ',', is its own one-character token.
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                i += "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two) ? 2 : 1;
                ret.add(new Token('o', s.substring(st, i), null, st, i));
            }
        }
        return ret;
    }

    // ---- syntax tree

    private interface Node {
        QFilter build(Object[] params);
    }

    /** A literal, a '?' placeholder, a property expression or an IN list. */
    private interface Value {
        Object get(Object[] params);
    }

    private static final class Param implements Value {
        final int index;

        Param(int index) {
            this.index = index;
        }

        public Object get(Object[] params) {
            return params[index];
        }
    }

    private static final class InList implements Value {
        final List<Value> items;

        InList(List<Value> items) {
            this.items = items;
        }

        public Object get(Object[] params) {
            // A lone '?' bound to a collection or an array is passed on unchanged, so in (?) with
            // a list of ids filters on the whole list. Any other binding, such as a single 5,
            // gives a list of one.
            if (items.size() == 1 && items.get(0) instanceof Param) {
                Object p = items.get(0).get(params);
                if (p instanceof Collection || (p != null && p.getClass().isArray())) {
                    return p;
                }
            }
            List<Object> ret = new ArrayList<>(items.size());
            for (Value v : items) {
                ret.add(v.get(params));
            }
            return ret;
        }
    }

    private static final class Cond implements Node {
        final String property;
        final String cp;
        final Value value;

        Cond(String property, String cp, Value value) {
            this.property = property;
            this.cp = cp;
            this.value = value;
        }

        public QFilter build(Object[] params) {
            return new QFilter(property, cp, value == null ? null : value.get(params));
        }
    }

    private static final class And implements Node {
        final List<Node> items;

        And(List<Node> items) {
            this.items = items;
        }

        /**
         * The first plain condition is the head, the others are AND nests; with only groups, the
         * head is the constant 1=1.
         */
        public QFilter build(Object[] params) {
            // Example: (a = 1 or b = 2) and c = 3 builds c = 3 first and then ANDs the group onto
            // it, so conditions move ahead of groups. Because parseAnd flattens nested And nodes,
            // the non-Cond items here are Or groups.
            Node head = null;
            for (Node n : items) {
                if (n instanceof Cond) {
                    head = n;
                    break;
                }
            }
            QFilter f = head == null ? new QFilter("1", "=", ORMConstants.ONE_INTEGER) : head.build(params);
            for (Node n : items) {
                if (n != head) {
                    f.and(n.build(params));
                }
            }
            return f;
        }
    }

    private static final class Or implements Node {
        final List<Node> items;

        Or(List<Node> items) {
            this.items = items;
        }

        /**
         * The first item's chain (a condition or an AND chain) followed by OR nests.
         */
        public QFilter build(Object[] params) {
            // parseOr creates an Or only with two or more items; the first one is built as the
            // base filter.
            QFilter f = items.get(0).build(params);
            for (int i = 1; i < items.size(); i++) {
                f.or(items.get(i).build(params));
            }
            return f;
        }
    }
}
