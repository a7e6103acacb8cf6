package app.board;

import com.altatix.scene.model.Scene;
import com.altatix.scene.script.SceneScript;

import java.util.List;

public interface SceneHandler {
    public void handleScene(Scene p0);

    public void handleScript(SceneScript p0);

    /**
     * The input list is read-only by type, so a new list is returned.
     */
    public List<AgentTool> transformItems(List<? extends AgentTool> p0);
}
