package app.board;

import com.altatix.supercanvas.chat.PageAsk;
import com.altatix.supercanvas.chat.PageMade;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface ChatSession {
    /**
     * Suspending call; tools maps the offered tool list to another list.
     */
    public Object answerPage(PageAsk ask, Function1<? super List<? extends AgentTool>, ? extends List<? extends AgentTool>> tools, Function1<? super String, Unit> onNote, Continuation<? super PageMade> continuation);
}
