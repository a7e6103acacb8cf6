/*
 * Declares a suspending read that resumes with the board frame for a scoped search result.
 */
package app.board;

import com.altatix.supercanvas.board.BoardFrame;

import kotlin.coroutines.Continuation;

public interface FrameSource {
    public Object readFrame(ScopedSearchResult scope, Continuation<? super BoardFrame> continuation);
}
