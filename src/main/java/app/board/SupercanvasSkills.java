/*
 * Holds one shared session skill named supercanvas, built once when the class loads and exposed
 * only through a static getter.
 */
package app.board;

import com.altatix.ai.session.SessionSkill;

import java.util.List;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public final class SupercanvasSkills {
    /**
     * The instruction text tells the composer to read items and source lines before explaining,
     * and the tool list names the two tools it mentions; the regex .* with DOT_MATCHES_ALL matches
     * any text, newlines included.
     */
    private static final SessionSkill skill = new SessionSkill("supercanvas", "Compose a codebase explanation from source-backed diagram frames.", "Choose the frames that help answer the question. Read the relationships of the relevant items with read_board_item.\nRead the underlying lines with read_board_source before explaining a condition, data transformation or design choice.\nKeep each link's evidence level: a possible call, inferred key and configured resource have different meanings.\nFrames may be related by the question alone. State what is unknown when the code does not establish a connection.\nUse stages to explain the order or responsibilities within a frame. Only use IDs from the supplied frame.", List.of("read_board_item", "read_board_source"), new Regex(".*", RegexOption.DOT_MATCHES_ALL));

    public static final SessionSkill getSkill() {
        return skill;
    }
}
