/*
 * Declares one operation that turns a compose request and a link into a flow of board events.
 */
package app.board;

import com.altatix.notification.Link;
import com.altatix.supercanvas.board.BoardEvent;
import com.altatix.supercanvas.compose.ComposeRequest;

import kotlinx.coroutines.flow.Flow;

public interface BoardComposer {
    public Flow<BoardEvent> compose(ComposeRequest request, Link link);
}
