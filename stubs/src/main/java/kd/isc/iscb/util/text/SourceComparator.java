// Stand-in for the product core's SourceComparator: a character diff of two texts (longest common subsequence), as
// runs of the first text and of the second, side by side: both lists have a run for each stretch (same in both, deleted
// from the first with an empty run in the second, or appended to the second with an empty run in the first); equal
// texts give one same run each.
package kd.isc.iscb.util.text;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.misc.Pair;

public final class SourceComparator {
	/** Cells of the comparison table beyond which the differing middle is compared line by line. */
	private static final long MAX_CELLS = 4_000_000L;

	public enum Flag {
		same, deleted, appended
	}

	private SourceComparator() {
	}

	public static Pair<List<Pair<Flag, String>>, List<Pair<Flag, String>>> compare(String a, String b) {
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		List<Pair<Flag, String>> left = new ArrayList<>();
		List<Pair<Flag, String>> right = new ArrayList<>();
		if (a.equals(b)) {
			left.add(new Pair<>(Flag.same, a));
			right.add(new Pair<>(Flag.same, b));
			return new Pair<>(left, right);
		}
		int p = 0;
		while (p < a.length() && p < b.length() && a.charAt(p) == b.charAt(p)) {
			p++;
		}
		int s = 0;
		while (s < a.length() - p && s < b.length() - p && a.charAt(a.length() - 1 - s) == b.charAt(b.length() - 1 - s)) {
			s++;
		}
		add(left, Flag.same, a.substring(0, p));
		add(right, Flag.same, b.substring(0, p));
		String ma = a.substring(p, a.length() - s);
		String mb = b.substring(p, b.length() - s);
		if ((long) ma.length() * mb.length() <= MAX_CELLS) {
			diff(tokens(ma, false), tokens(mb, false), left, right);
		} else {
			List<String> la = tokens(ma, true), lb = tokens(mb, true);
			if ((long) la.size() * lb.size() <= MAX_CELLS) {
				diff(la, lb, left, right);
			} else {
				change(left, right, Flag.deleted, ma);
				change(right, left, Flag.appended, mb);
			}
		}
		add(left, Flag.same, a.substring(a.length() - s));
		add(right, Flag.same, b.substring(b.length() - s));
		return new Pair<>(left, right);
	}

	/** The text as characters, or as lines (each with its line end). */
	private static List<String> tokens(String s, boolean lines) {
		List<String> list = new ArrayList<>();
		int from = 0;
		for (int i = 0; i < s.length(); i++) {
			if (!lines || s.charAt(i) == '\n') {
				list.add(s.substring(from, i + 1));
				from = i + 1;
			}
		}
		if (from < s.length()) {
			list.add(s.substring(from));
		}
		return list;
	}

	private static void diff(List<String> a, List<String> b, List<Pair<Flag, String>> left, List<Pair<Flag, String>> right) {
		int n = a.size(), m = b.size();
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && a.get(i).equals(b.get(j))) {
				add(left, Flag.same, a.get(i++));
				add(right, Flag.same, b.get(j++));
			} else if (j < m && (i == n || lcs[i][j + 1] > lcs[i + 1][j])) {
				change(right, left, Flag.appended, b.get(j++));
			} else {
				change(left, right, Flag.deleted, a.get(i++));
			}
		}
	}

	/** Appends text to the runs, joining it to the last run when that has the same flag. */
	private static void add(List<Pair<Flag, String>> runs, Flag flag, String text) {
		if (text.isEmpty()) {
			return;
		}
		int last = runs.size() - 1;
		if (last >= 0 && runs.get(last).getA() == flag) {
			runs.set(last, new Pair<>(flag, runs.get(last).getB() + text));
		} else {
			runs.add(new Pair<>(flag, text));
		}
	}

	/** Appends text deleted (or appended) to its side's runs, and an empty run of the same flag to the other side's,
	 * unless that side's last run is one already: the runs of both sides stay side by side. */
	private static void change(List<Pair<Flag, String>> runs, List<Pair<Flag, String>> other, Flag flag, String text) {
		if (text.isEmpty()) {
			return;
		}
		add(runs, flag, text);
		int last = other.size() - 1;
		if (last < 0 || other.get(last).getA() != flag) {
			other.add(new Pair<>(flag, ""));
		}
	}
}
