/*
 * Copies the shared QaState lists and each user's counters when built and writes them back in
 * restore, both under the QaState class lock, so one test's questions, answers, mentions and count
 * changes do not leak into the next. Question and User objects are reused rather than copied, and
 * QaState.users itself is left as it is.
 */
package com.jalvilio.views.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.QaState;

/**
 * The stand-in server's questions, answers, mentions and users' coins and counts as they were
 * before a test, put back after it: all test classes share one server.
 */
public final class QaSnapshot {
	private final List<QaState.Question> questions;
	private final Map<QaState.Question, List<QaState.Answer>> answers = new HashMap<>();
	private final List<QaState.Mention> mentions;
	/**
	 * Five counters per user in fixed order: coins, exp, reply, follow, at; restore reads them
	 * back by the same index.
	 */
	private final Map<QaState.User, int[]> users = new HashMap<>();

	public QaSnapshot() {
		synchronized (QaState.class) {
			questions = new ArrayList<>(QaState.questions);
			// Each question's answer list is copied too, as tests add answers in place.
			for (QaState.Question q : questions) answers.put(q, new ArrayList<>(q.answers));
			mentions = new ArrayList<>(QaState.mentions);
			for (QaState.User u : QaState.users) users.put(u, new int[] {u.coins, u.exp, u.reply, u.follow, u.at});
		}
	}

	public void restore() {
		synchronized (QaState.class) {
			QaState.questions.clear();
			QaState.questions.addAll(questions);
			for (QaState.Question q : questions) {
				q.answers.clear();
				q.answers.addAll(answers.get(q));
			}
			QaState.mentions.clear();
			QaState.mentions.addAll(mentions);
			users.forEach((u, c) -> {
				u.coins = c[0];
				u.exp = c[1];
				u.reply = c[2];
				u.follow = c[3];
				u.at = c[4];
			});
		}
	}
}
