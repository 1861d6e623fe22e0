/*
 * States that gate FeedbackClient.feedback; events are dropped in NOT_READY and SLIENT.
 */
package tw.net.quavalin.gaea.feedback.client;

public enum FeedbackStatus {
	NOT_READY,
	SLIENT,
	READY
}
