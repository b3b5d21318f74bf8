/*
 * Abstract base for renderers that turn the blocks of a RenderContext into output. render() runs
 * the subclass emit(), and finish() calls complete() on the target when one is set.
 */
package com.evrivo.translation.html;

import com.evrivo.translation.RenderContext;

import java.util.List;

public abstract class BaseRenderer {

    RenderContext target;

    public abstract void flush();

    BaseRenderer(RenderContext target) {
        this.target = target;
    }

    public void setTarget(RenderContext target) {
        this.target = target;
    }

    public void render() {
        emit();
    }

    public abstract void begin(List<String> overlapBoundaries);

    protected abstract void emit();

    public void finish() {
        if (target != null) {
            target.complete();
        }
    }

}
