/*
 * Static facade over the TsfCoreContext held by TsfCoreContextHolder. Every accessor fetches the
 * context from the holder, and every put method changes one field and then passes the same object
 * back to the holder's set. Tag lookups read either the current or the upstream tag list, chosen
 * by the private Type enum, and filter it by scene using the control flags on each Tag. User tags
 * and system tags use separate filters, and their rules differ for the UNIT scene. The downstream
 * service name can be set directly, or through updateValidDownstreamServiceName, which replaces a
 * non-empty name only with a value that passes the IP check.
 */
package org.springframework.tsf.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.tsf.core.context.TsfCoreContext;
import org.springframework.tsf.core.context.TsfCoreContextHolder;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.util.TsfStringUtil;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class TsfContextCore {

	/**
	 * Selects which list of the context a tag lookup reads: Current maps to the context's own
	 * tags, Upstream to the tags recorded as coming from upstream.
	 */
	private enum Type {
        Current,
        Upstream
    }

	/**
	 * 获取用户自定义的灰度标签
	 *
	 * @return 灰度标签
	 */
	public static Object getCustomMetadata() {
		// Returns the custom metadata object as the context holds it; this method does no
		// conversion.
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		return tsfCoreContext.getCustomMetadata();
	}

	/**
	 * 根据场景获得染色标签;
	 *
	 * @param scene 场景
	 * @return 染色标签
	 */
	private static List<Tag> getTags(Tag.Scene scene, Type type) {
		// The switch sets at most one of the two flags. The four exclusion scenes set
		// flagShouldNotExist, UNIT sets flagShouldExist, and any other scene leaves both null.
		Tag.ControlFlag flagShouldExist = null;
		Tag.ControlFlag flagShouldNotExist = null;
		switch (scene) {
			case AUTH:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_AUTH;
				break;
			case ROUTE:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_ROUTE;
				break;
			case SLEUTH:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_SLEUTH;
				break;
			case LANE:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_LANE;
				break;
			case UNIT:
				flagShouldExist = Tag.ControlFlag.IN_UNIT;
				break;
			default:
				break;
		}
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		List<Tag> tags = type == Type.Current ? tsfCoreContext.getTags() : tsfCoreContext.getUpstreamTags();
		// A null or empty list yields an immutable empty list, so callers never receive null from
		// this method.
		if (CollectionUtils.isEmpty(tags)) {
			return Collections.emptyList();
		}
		// With neither flag set, the whole list is returned unfiltered, as a read-only view.
		if (flagShouldExist == null && flagShouldNotExist == null) {
			return Collections.unmodifiableList(tags);
		}
		List<Tag> resultTags = new ArrayList<>();
		for (Tag tag : tags) {
			final Set<Tag.ControlFlag> tagFlagSets = tag.getFlags();
			// Exclusion scenes keep the tags that lack the flag: for ROUTE, a tag with flags
			// {NOT_IN_ROUTE} is dropped and a tag with no flags is kept. The continue stops a tag
			// that was already added from being tested again below.
			if (flagShouldNotExist != null && !tagFlagSets.contains(flagShouldNotExist)) {
				resultTags.add(tag);
				continue;
			}
			// UNIT is inclusive: only tags whose flags contain IN_UNIT are kept. With tags A
			// {IN_UNIT} and B {}, the result is [A].
			if (flagShouldExist != null && tagFlagSets.contains(flagShouldExist)) {
				resultTags.add(tag);
			}
		}
		// The filtered copy is wrapped read-only, so callers cannot add or remove tags.
		return Collections.unmodifiableList(resultTags);
	}

	/**
	 * 根据场景获得当前染色标签
	 *
	 * @param scene 当前场景
	 * @return 当前染色标签
	 */
	public static List<Tag> getCurrentTags(Tag.Scene scene) {
		// Filters the context's own tag list by scene through getTags.
		return getTags(scene, Type.Current);
	}

	/**
	 * 根据场景获得上游染色标签
	 *
	 * @param scene 当前场景
	 * @return 上游染色标签
	 */
	public static List<Tag> getUpstreamTags(Tag.Scene scene) {
		// Same scene filtering as getCurrentTags, but applied to the upstream tag list.
		return getTags(scene, Type.Upstream);
	}

	/**
	 * 设置下游服务名
	 *
	 * @param serviceName 下游服务名
	 */
	public static void putDownstreamServiceName(String serviceName) {
		// Every put method in this class follows this pattern: read the context, change one field,
		// then pass the same object back to TsfCoreContextHolder.set.
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamServiceName(serviceName);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游服务名
	 */
	public static String getDownstreamServiceName() {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		return tsfCoreContext.getDownstreamServiceName();
	}

	/**
	 * 设置当前 API 路径
	 *
	 * @param api：API 路径，如："/user/info"
	 */
	public static void putCurrentApi(String api) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentApi(api);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前 API 路径
	 */
	public static String getCurrentApi() {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		return tsfCoreContext.getCurrentApi();
	}

	/**
	 * 设置下游 API 路径
	 *
	 * @param api：API 路径，如："/user/base"
	 */
	public static void putDownstreamApi(String api) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamApi(api);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游 API 路径
	 */
	public static String getDownstreamApi() {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		return tsfCoreContext.getDownstreamApi();
	}

	/**
	 * 设置 Http Method:
	 *
	 * @param httpMethod：Http method
	 */
	public static void putRequestHttpMethod(String httpMethod) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setRequestHttpMethod(httpMethod);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取 Http Method:
	 */
	public static String getRequestHttpMethod() {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		return tsfCoreContext.getRequestHttpMethod();
	}

	/**
	 * 设置当前接口 Http Method
	 */
	public static void putCurrentHttpMethod(String currentHttpMethod) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentHttpMethod(currentHttpMethod);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前接口 Http Method
	 */
	public static String getCurrentHttpMethod() {
		// From here on, the getters chain get() directly; the behavior is the same as the two-line
		// form above.
		return TsfCoreContextHolder.get().getCurrentHttpMethod();
	}

	/**
	 * 设置当前服务名
	 */
	public static void putCurrentServiceName(String currentServiceName) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentServiceName(currentServiceName);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前服务名
	 */
	public static String getCurrentServiceName() {
		return TsfCoreContextHolder.get().getCurrentServiceName();
	}

	/**
	 * 设置当前服务地址
	 */
	public static void putCurrentAddr(String currentAddr) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentAddr(currentAddr);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前服务地址
	 */
	public static String getCurrentAddr() {
		return TsfCoreContextHolder.get().getCurrentAddr();
	}

	/**
	 * 设置当前服务端口
	 */
	public static void putCurrentPort(Integer currentPort) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentPort(currentPort);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前服务端口
	 */
	public static Integer getCurrentPort() {
		return TsfCoreContextHolder.get().getCurrentPort();
	}

	/**
	 * 设置当前请求结果状态，如 "200"
	 */
	public static void putCurrentStatus(String currentStatus) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentStatus(currentStatus);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前请求结果状态，如 "200"
	 */
	public static String getCurrentStatus() {
		return TsfCoreContextHolder.get().getCurrentStatus();
	}

	/**
	 * 设置当前请求的异常信息
	 */
	public static void putCurrentError(String currentError) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setCurrentError(currentError);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取当前请求的异常信息
	 */
	public static String getCurrentError() {
		return TsfCoreContextHolder.get().getCurrentError();
	}

	/**
	 * 设置上游地址
	 */
	public static void putUpstreamAddr(String upstreamAddr) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setUpstreamAddr(upstreamAddr);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取上游地址
	 */
	public static String getUpstreamAddr() {
		return TsfCoreContextHolder.get().getUpstreamAddr();
	}

	/**
	 * 设置上游端口
	 */
	public static void putUpstreamPort(Integer upstreamPort) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setUpstreamPort(upstreamPort);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取上游端口
	 */
	public static Integer getUpstreamPort() {
		return TsfCoreContextHolder.get().getUpstreamPort();
	}

	/**
	 * 设置下游 Http Method
	 */
	public static void putDownstreamHttpMethod(String downstreamHttpMethod) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamHttpMethod(downstreamHttpMethod);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游 Http Method
	 */
	public static String getDownstreamHttpMethod() {
		return TsfCoreContextHolder.get().getDownstreamHttpMethod();
	}

	/**
	 * 设置下游地址
	 */
	public static void putDownstreamAddr(String downstreamAddr) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamAddr(downstreamAddr);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游地址
	 */
	public static String getDownstreamAddr() {
		return TsfCoreContextHolder.get().getDownstreamAddr();
	}

	/**
	 * 设置下游端口
	 */
	public static void putDownstreamPort(Integer downstreamPort) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamPort(downstreamPort);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游端口
	 */
	public static Integer getDownstreamPort() {
		return TsfCoreContextHolder.get().getDownstreamPort();
	}

	/**
	 * 设置下游请求结果状态，如 "200"、"connect_error"
	 */
	public static void putDownstreamStatus(String downstreamStatus) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamStatus(downstreamStatus);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游请求结果状态，如 "200"、"connect_error"
	 */
	public static String getDownstreamStatus() {
		return TsfCoreContextHolder.get().getDownstreamStatus();
	}

	/**
	 * 设置下游请求的异常信息
	 */
	public static void putDownstreamError(String downstreamError) {
		TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		tsfCoreContext.setDownstreamError(downstreamError);
		TsfCoreContextHolder.set(tsfCoreContext);
	}

	/**
	 * 获取下游请求的异常信息
	 */
	public static String getDownstreamError() {
		return TsfCoreContextHolder.get().getDownstreamError();
	}

	/**
	 * 根据类型获得当前系统染色标签;
	 *
	 * @param scene        当前场景
	 * @param type: current/upstream
	 * @return 系统染色标签
	 */
	private static List<Tag> getSystemTags(Tag.Scene scene, Type type) {
		// Only an exclusion flag exists here. UNIT falls to default, so system tags come back
		// unfiltered for UNIT, whereas getTags keeps only IN_UNIT tags for that scene.
		Tag.ControlFlag flagShouldNotExist = null;
		switch (scene) {
			case AUTH:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_AUTH;
				break;
			case ROUTE:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_ROUTE;
				break;
			case SLEUTH:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_SLEUTH;
				break;
			case LANE:
				flagShouldNotExist = Tag.ControlFlag.NOT_IN_LANE;
				break;
			default:
				break;
		}

		final TsfCoreContext tsfCoreContext = TsfCoreContextHolder.get();
		// Reads the system tag lists of the context, the counterparts of the lists that getTags
		// uses.
		final List<Tag> tags = type == Type.Current ? tsfCoreContext.getSystemTags() : tsfCoreContext.getUpstreamSystemTags();

		if (CollectionUtils.isEmpty(tags)) {
			return Collections.emptyList();
		}

		if (flagShouldNotExist == null) {
			return Collections.unmodifiableList(tags);
		}

		final List<Tag> resultTags = new ArrayList<>();
		for (Tag tag : tags) {
			// Keeps each tag that lacks the exclusion flag: for SLEUTH, tags X {NOT_IN_SLEUTH} and
			// Y {NOT_IN_AUTH} give [Y].
			if (!tag.getFlags().contains(flagShouldNotExist)) {
				resultTags.add(tag);
			}
		}

		return Collections.unmodifiableList(resultTags);
	}

	/**
	 * Current system tags for a scene, filtered by getSystemTags.
	 */
	public static List<Tag> getCurrentSystemTags(Tag.Scene scene) {
		return getSystemTags(scene, Type.Current);
	}

	/**
	 * Upstream system tags for a scene, filtered by the same rules as the current ones.
	 */
	public static List<Tag> getUpstreamSystemTags(Tag.Scene scene) {
		return getSystemTags(scene, Type.Upstream);
	}

	/**
	 * 更新有效的下游服务名称，规则如下：
	 * <p> 1.在下游服务名为空时，记录新的服务名称
	 * <p> 2.都不为空，但在新服务名称有效时，用新服务名覆盖老的服务名。使用新服务名的例外情况：新服务名是 IP
	 *
	 * @param serviceName 下游服务名
	 */
	public static void updateValidDownstreamServiceName(String serviceName) {
		// Reads and writes through getDownstreamServiceName and putDownstreamServiceName, so it
		// works on the same holder context as those methods.
		String currentName = getDownstreamServiceName();
		// An empty or null current name is always replaced, even by an IP or a null value.
		if (StringUtils.isEmpty(currentName)) {
			putDownstreamServiceName(serviceName);
		} else if (TsfStringUtil.isNotIp(serviceName)) {
			putDownstreamServiceName(serviceName);
		}
	}
}
