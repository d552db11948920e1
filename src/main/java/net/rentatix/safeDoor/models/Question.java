/*
 * A plain bean holding an id and the question text, filled through setters and read through
 * getters.
 */
package net.rentatix.safeDoor.models;

/**
 * A security question offered at registration.
 */
public class Question {
	private int id;
	private String questionName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}
}
