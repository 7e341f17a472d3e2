package as.asac.participation.service.http;

import as.asac.participation.model.Call;
import as.asac.participation.service.CallServiceUtil;

import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.security.auth.HttpPrincipal;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.service.http.TunnelUtil;
import com.liferay.portal.kernel.util.MethodHandler;
import com.liferay.portal.kernel.util.MethodKey;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.List;

/**
 * Provides the HTTP utility for the
 * {@link as.asac.participation.service.CallServiceUtil} service utility. The
 * static methods of this class call the same methods of the service utility.
 * However, the signatures are different because it requires an additional
 * {@link HttpPrincipal} parameter.
 *
 * <p>
 * That this is an HTTP utility, this requires the developer to pass a
 * <code>HttpPrincipal</code> parameter for the 
 * <code>as.asac.participation.service.CallServiceUtil</code> class if the 
 * <code>as.asac.participation.service.CallServiceUtil.getService().invokeMethod(methodName,parameterTypes, arguments)</code> API call
 * is going to be invoked via HTTP.
 
 * Using the HTTP utility has an advantage over using the invokeMethod API
 * since it is not required that the developer provide method parameters
 * wrapped in an array with additional error handling. The advantage is less 
 * code on your part to accomplish the same goal so long as you pass the 
 * correct method parameters, otherwise you will get a ClassCastException or 
 * InvocationTargetException from the underlying service object.
 *
 * @see HttpPrincipal
 * @see TunnelUtil
 * @see as.asac.participation.service.CallServiceUtil
 */
public class CallServiceHttp {
	/**
	 * Runs CallServiceUtil.getByGroupId on the remote portal through the tunnel, authenticated as
	 * httpPrincipal. A PrincipalException from the remote side is rethrown as is. Any other
	 * failure is logged and surfaces as an unchecked SystemException.
	 */
	public static List<Call> getByGroupId(
		HttpPrincipal httpPrincipal, long groupId, int start, int end,
		OrderByComparator orderByComparator)
		throws PrincipalException {
		try {
			MethodKey methodKey = new MethodKey(CallServiceUtil.class,
					"getByGroupId", _getByGroupIdParameterTypes0);

			MethodHandler methodHandler = new MethodHandler(methodKey,
					groupId, start, end, orderByComparator);

			Object returnObj = null;

			try {
				returnObj = TunnelUtil.invoke(httpPrincipal, methodHandler);
			}
			catch (Exception e) {
				// Keeps permission failures distinguishable from other tunnel errors for the
				// caller.
				if (e instanceof PrincipalException) {
					throw (PrincipalException)e;
				}

				throw new SystemException(e);
			}

			return (List<Call>)returnObj;
		}
		catch (SystemException se) {
			_log.error(se, se);

			throw se;
		}
	}

	/**
	 * Same tunnel call as getByGroupId, but every failure, PrincipalException included, is wrapped
	 * in SystemException, since this method declares no checked exception.
	 */
	public static int countByGroupId(HttpPrincipal httpPrincipal, long groupId) {
		try {
			MethodKey methodKey = new MethodKey(CallServiceUtil.class,
					"countByGroupId", _countByGroupIdParameterTypes1);

			MethodHandler methodHandler = new MethodHandler(methodKey, groupId);

			Object returnObj = null;

			try {
				returnObj = TunnelUtil.invoke(httpPrincipal, methodHandler);
			}
			catch (Exception e) {
				throw new SystemException(e);
			}

			return (Integer)returnObj;
		}
		catch (SystemException se) {
			_log.error(se, se);

			throw se;
		}
	}

	private static Log _log = LogFactoryUtil.getLog(CallServiceHttp.class);
	/**
	 * Must list the remote method's parameter types in declaration order, with primitive classes
	 * for primitives, or the MethodKey will not resolve to the service method.
	 */
	private static final Class<?>[] _getByGroupIdParameterTypes0 = new Class[] {
			long.class, int.class, int.class, OrderByComparator.class
		};
	private static final Class<?>[] _countByGroupIdParameterTypes1 = new Class[] {
			long.class
		};
}
