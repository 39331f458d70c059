/*
 * Declares the lifecycle of a stream player, covering load, refresh, resume, starting and stopping
 * a stream model, reset, release and an activity check, where every operation may throw
 * ServiceException. StreamException only forwards error type, message and cause to
 * ServiceException.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRStream;

public interface StreamPlayer {

	static class StreamException extends ServiceException {

		/**
		 * Fixed serial version, so serialized StreamException instances stay readable across
		 * builds of this class.
		 */
		private static final long serialVersionUID = -7222560130806376976L;

		public StreamException(ErrorType type) {
			super(type);
		}

		public StreamException(ErrorType type, String message) {
			super(type, message);
		}

		public StreamException(ErrorType type, String message, Throwable cause) {
			super(type, message, cause);
		}

	}

	void load() throws ServiceException;

	void refresh() throws ServiceException;

	void resume() throws ServiceException;

	void startStream(SFRStream streamModel) throws ServiceException;

	void reset() throws ServiceException;

	void stopStream(SFRStream streamModel) throws ServiceException;

	void release() throws ServiceException;
	
	boolean isActive() throws ServiceException;
	
}
