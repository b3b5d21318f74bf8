package com.evrivo.translation;

import android.text.TextUtils;

import com.evrivo.translation.block.TestTokenBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * One in-article test while it is written: it collects the answer tokens and writes them at the
 * end of the test.
 */
public class TestSession {

    /**
     * Created, not started yet.
     */
    private static final int STATE_NEW = 0;
    /**
     * Started: its result is still to be written.
     */
    private static final int STATE_RUNNING = 1;
    /**
     * Finished: nothing more is written.
     */
    private static final int STATE_FINISHED = 3;

    private final List<TestTokenBlock> tokens = new ArrayList<TestTokenBlock>();
    private int sessionType;
    private int state = STATE_NEW;

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
        state = STATE_RUNNING;
    }

    public int getState() {
        return state;
    }

    public void addToken(TestTokenBlock token) {
        tokens.add(token);
    }

    /**
     * A hidden list of the answer tokens: their type, question group and right answer.
     */
    public void writeResult(HtmlBuilder out) {
        out.appendString("<DIV id='test_result' style='display:none;' shdd-session-type='").appendInt(sessionType).appendString("'>");
        for (TestTokenBlock token : tokens) {
            out.appendString("<span name='testtoken' shdd-token-type='").appendInt(token.tokenType)
                    .appendString("' shdd-group='").appendString(TextUtils.htmlEncode(String.valueOf(token.group)))
                    .appendString("' shdd-answer='").appendString(TextUtils.htmlEncode(String.valueOf(token.answer)))
                    .appendString("'></span>");
        }
        out.appendString("</DIV>");
    }

    public void finish() {
        state = STATE_FINISHED;
    }
}
