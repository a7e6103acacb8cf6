/*
 * Callbacks that receive a scene or a scene script, and map a list of agent tools to a new list.
 */
package app.board;

import com.altatix.scene.model.Scene;
import com.altatix.scene.script.SceneScript;

import java.util.List;

public interface SceneHandler {
    public void handleScene(Scene scene);

    public void handleScript(SceneScript script);

    public List<AgentTool> transformItems(List<? extends AgentTool> items);
}
