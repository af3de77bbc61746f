package chg.org.springframework.web.util;

import java.net.URI;
import java.util.Map;

/**
 * Contract for expanding a URI Template with a map of variables (similar to
 * {@link UriTemplate}) or with an array of variables.
 */
public interface UriTemplateHandler {

	/**
	 * Expand the given URI template with the given map of URI variables.
	 * @param uriTemplate the URI template
	 * @param uriVariables the map with URI variables
	 * @return the expanded URI (possibly with unresolved, encoded parts)
	 */
	URI expand(String uriTemplate, Map<String, ?> uriVariables);

	/**
	 * Expand the given URI template with the given array of URI variables.
	 * @param uriTemplate the URI template
	 * @param uriVariables the array of URI variables
	 * @return the expanded URI (possibly with unresolved, encoded parts)
	 */
	URI expand(String uriTemplate, Object... uriVariables);

}
