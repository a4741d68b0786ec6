// Stand-in for the JxBrowser engine API (commercial, not on Maven Central): the options an engine is made with.
package com.teamdev.jxbrowser.engine;

public final class EngineOptions {

	private final RenderingMode renderingMode;

	private EngineOptions(RenderingMode renderingMode) {
		this.renderingMode = renderingMode;
	}

	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder(renderingMode);
	}

	public static final class Builder {
		private final RenderingMode renderingMode;

		private Builder(RenderingMode renderingMode) {
			this.renderingMode = renderingMode;
		}

		public EngineOptions build() {
			return new EngineOptions(renderingMode);
		}
	}
}
