/*
 * Declares a suspending answer to a scene ask, taking a scene handler and resuming with a
 * SceneTold.
 */
package app.board;

import com.altatix.supercanvas.chat.SceneAsk;
import com.altatix.supercanvas.chat.SceneTold;

import kotlin.coroutines.Continuation;

public interface SceneResponder {
    public Object answerScene(SceneAsk ask, SceneHandler handler, Continuation<? super SceneTold> continuation);
}
