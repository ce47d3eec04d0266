/*
 * Sets up an OpenGL ES surface view whose drawing is done by native code, loaded from the
 * NativeApplication library when the class initializes. The constructor unpacks the requested
 * channel and depth sizes from one int. It then installs a context factory for the ES version, a
 * config chooser that matches those sizes, and a renderer. GLSurfaceView calls the renderer on its
 * GL thread. The renderer forwards surface creation, resizes and frames to the private native
 * methods and runs garbage collection around them.
 */
package com.Library.AndroidFramework;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public final class GLSurfaceViewEx extends GLSurfaceView {
	static {
		System.loadLibrary("NativeApplication");
	}

	public GLSurfaceViewEx(Context context, int glesVersion, int colorbits) {
		super(context);

		// Each size takes four bits: red 0-3, green 4-7, blue 8-11, alpha 12-15 and depth 16-19;
		// for example, 0x80888 gives R8 G8 B8, no alpha and depth 8.
		int bitsR = (colorbits >> 0) & 0x0f;
		int bitsG = (colorbits >> 4) & 0x0f;
		int bitsB = (colorbits >> 8) & 0x0f;
		int bitsA = (colorbits >> 12) & 0x0f;
		int bitsDepth = (colorbits >> 16) & 0x0f;

		boolean hasAlpha = (bitsA > 0);
		
    	// Pixel format
        if (hasAlpha) {
        	// A translucent holder format lets the alpha channel show what lies behind the
        	// surface; with no alpha bits, the default format is kept.
        	SurfaceHolder holder = getHolder();
        	holder.setFormat(PixelFormat.TRANSLUCENT);
        }
		
		setEGLContextFactory(new ContextFactory(glesVersion));
		setEGLConfigChooser(new ConfigChooser(glesVersion, bitsR, bitsG, bitsB, bitsA, bitsDepth));
		setRenderer(new Renderer(this));
		
		// When the framework's DEBUG flag is set, GL calls are logged and checked for errors.
		if(AndroidFramework.DEBUG) {
			this.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS | GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// EGLContext コンテキスト（実体）
	private final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private int glesVersion;

		ContextFactory(int glesVersion) {
			this.glesVersion = glesVersion;
		}
		
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, this.glesVersion, EGL10.EGL_NONE};

			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
        }
    }

	///////////////////////////////////////////////////////////////////////////
	private final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		
	    private static final int EGL_OPENGL_ES_BIT = 0x0001;
	    private static final int EGL_OPENGL_ES2_BIT = 0x0004;

		private int glesVersion;
		private int bitsR, bitsG, bitsB, bitsA, bitsDepth;

		public ConfigChooser(int glesVersion, int bitsR, int bitsG, int bitsB, int bitsA, int bitsDepth) {
			this.glesVersion = glesVersion;
			this.bitsR = bitsR;
			this.bitsG = bitsG;
			this.bitsB = bitsB;
			this.bitsA = bitsA;
			this.bitsDepth = bitsDepth;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Version 1 asks for ES 1.x configs, and any other value asks for ES 2 configs.
			int renderableType = (glesVersion == 1 ? EGL_OPENGL_ES_BIT : EGL_OPENGL_ES2_BIT);
			int[] configAttribs = {
				EGL10.EGL_RENDERABLE_TYPE, renderableType,
				EGL10.EGL_NONE
			};
			// With no array and size 0, this call only writes the count of matching configs into
			// _tempValue; the second call fills an array of that size.
			egl.eglChooseConfig(display, configAttribs, null, 0, _tempValue);

			int config_size = _tempValue[0];
			if(config_size <= 0) {
				throw new IllegalArgumentException("ConfigChooser#chooseConfig(): Unsupport OpenGL ES??");
			}
			
			EGLConfig[] configs = new EGLConfig[config_size];
			egl.eglChooseConfig(display, configAttribs, configs, config_size, _tempValue);
			return chooseConfig(egl, display, configs);
		}

		private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			// Returns the first config in EGL's order whose depth is at least the requested depth
			// and whose red, green and blue sizes match exactly; alpha must match only when some
			// alpha was requested. With R5 G6 B5, no alpha and depth 16, an RGB888 config is
			// skipped; null is returned if none fits.
			for(EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				if(d < this.bitsDepth) continue;

				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);								

				if((this.bitsA != 0) && (this.bitsA != a)) continue;
				if(this.bitsR != r) continue;
				if(this.bitsG != g) continue;
				if(this.bitsB != b) continue;

				return config;
			}

			return null;
		}

		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			// A failed query gives defaultValue, which is 0 for every caller here.
			return (egl.eglGetConfigAttrib(display, config, attribute, _tempValue)) ? _tempValue[0] : defaultValue;
        }

		/**
		 * The count query and every attribute query share this one-slot buffer, and each result is
		 * read right after the call that wrote it.
		 */
		private int[] _tempValue = new int[1];
	}

	private final class Renderer implements GLSurfaceView.Renderer {

		public Renderer(GLSurfaceViewEx view) {
			this.view = view;
			this.count = 0;
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			view.onDrawFrame();
			// The count must reach 1801 before collection runs, so garbage is collected once every
			// 1801 frames; a resize restarts the count.
			if(++count > 1800) {
				System.gc();
				count = 0;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
	        System.gc();
			view.onSurfaceChanged(width, height);
	        System.gc();
	        count = 0;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	        System.gc();
			view.onSurfaceCreated();
	        System.gc();
		}
		
		GLSurfaceViewEx view;
		int count;
	}

	///////////////////////////////////////////////////////////////////////////
	// Draws a frame
	private native void onDrawFrame();

	// Surface size changed
	private native void onSurfaceChanged(int width, int height);

	// Surface created
	private native void onSurfaceCreated();
}
