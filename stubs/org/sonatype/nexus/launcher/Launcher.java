// Stand-in for the host program: the start. It builds a Spring context over the plug-in and this stand-in,
// creates the storage mode's repositories from the recipes, and serves /repository/NAME/... through their views.
// Settings (system properties): nexus.mode (orient | datastore), nexus.port, nexus.nuget.upstream.
package org.sonatype.nexus.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Recipe;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryImpl;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.types.GroupType;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.types.ProxyType;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.PartPayload;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;
import org.springframework.context.annotation.ScopeMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.RegexPatternTypeFilter;

public class Launcher
    implements RepositoryManager
{
  private static final Logger log = LoggerFactory.getLogger(Launcher.class);

  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

  private final Map<String, Repository> repositories = new LinkedHashMap<>();

  private final String mode;

  private HttpServer server;

  public Launcher(final String mode) {
    this.mode = mode;
  }

  public static void main(final String[] args) throws Exception {
    Launcher launcher = new Launcher(System.getProperty("nexus.mode", "orient"));
    launcher.start(Integer.getInteger("nexus.port", 8081));
    log.info("Serving {} mode at {}", launcher.mode, launcher.baseUrl());
  }

  /**
   * Builds the context, creates the mode's repositories and serves them on the port (0: any free port).
   */
  public Launcher start(final int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::serve);
    buildContext();
    if ("orient".equals(mode)) {
      create("nuget-hosted", "nuget-hosted", new LinkedHashMap<>());
      Map<String, Map<String, Object>> group = new LinkedHashMap<>();
      group.put("group", new LinkedHashMap<>(Map.of("memberNames", List.of("nuget-hosted"))));
      create("nuget-group", "nuget-group", group);
    }
    else if ("datastore".equals(mode)) {
      String upstream = System.getProperty("nexus.nuget.upstream", "http://localhost:8081/repository/nuget-hosted");
      create("nuget-proxy", "nuget-proxy", proxy(upstream + "/index.json", "V3"));
      create("nuget-proxy-v2", "nuget-proxy", proxy(upstream + "/", "V2"));
      Map<String, Map<String, Object>> group = new LinkedHashMap<>();
      group.put("group", new LinkedHashMap<>(Map.of("memberNames", List.of("nuget-proxy", "nuget-proxy-v2"))));
      create("nuget-group", "nuget-group", group);
    }
    else {
      throw new IllegalArgumentException("Unknown storage mode: " + mode);
    }
    server.start();
    return this;
  }

  private static Map<String, Map<String, Object>> proxy(final String remoteUrl, final String nugetVersion) {
    Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();
    attributes.put("proxy", new LinkedHashMap<>(Map.of("remoteUrl", remoteUrl)));
    attributes.put("nugetProxy", new LinkedHashMap<>(Map.of("nugetVersion", nugetVersion)));
    return attributes;
  }

  public void stop() {
    server.stop(0);
    context.close();
  }

  public String baseUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public AnnotationConfigApplicationContext getContext() {
    return context;
  }

  @Nullable
  @Override
  public Repository get(final String name) {
    return repositories.get(name);
  }

  @Override
  public Iterable<Repository> browse() {
    return repositories.values();
  }

  private void buildContext() {
    DefaultListableBeanFactory factory = context.getDefaultListableBeanFactory();
    factory.setAutowireCandidateResolver(new Jsr330Resolver(factory));
    register(HostedType.NAME, Type.class, HostedType::new);
    register(ProxyType.NAME, Type.class, ProxyType::new);
    register(GroupType.NAME, Type.class, GroupType::new);
    register("nuget", Format.class, () -> new Format("nuget"));
    factory.registerSingleton("objectMapper", new ObjectMapper());
    factory.registerSingleton("launcher", this);

    ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
    scanner.setBeanNameGenerator((definition, registry) -> definition.getBeanClassName());
    scanner.setScopeMetadataResolver(Launcher::scope);
    scanner.addIncludeFilter(new AnnotationTypeFilter(javax.inject.Named.class));
    scanner.addIncludeFilter(new AnnotationTypeFilter(jakarta.inject.Named.class));
    scanner.addIncludeFilter(new AnnotationTypeFilter(org.springframework.stereotype.Component.class));
    scanner.addIncludeFilter(new AssignableTypeFilter(Handler.class));
    scanner.addIncludeFilter(new AssignableTypeFilter(Facet.class));
    // each storage mode takes only its own recipes and facets, as the host does
    scanner.addExcludeFilter(new RegexPatternTypeFilter(java.util.regex.Pattern.compile(
        "orient".equals(mode) ? ".*\\.datastore\\..*" : ".*\\.orient\\..*|.*\\.Orient[^.]*")));
    scanner.scan("com.telralix.nexus.repository.nuget", "org.sonatype.nexus");
    context.refresh();
  }

  private <T> void register(final String name, final Class<T> type, final java.util.function.Supplier<T> supplier) {
    context.registerBean(name, type, supplier, definition -> ((AbstractBeanDefinition) definition)
        .addQualifier(new AutowireCandidateQualifier(javax.inject.Named.class, name)));
  }

  /**
   * As JSR-330 has it: a new instance at each injection unless the class is a singleton.
   */
  private static ScopeMetadata scope(final BeanDefinition definition) {
    ScopeMetadata metadata = new ScopeMetadata();
    var annotations = ((AnnotatedBeanDefinition) definition).getMetadata();
    var scope = annotations.getAnnotationAttributes(org.springframework.context.annotation.Scope.class.getName());
    if (scope != null && !"".equals(scope.get("value"))) {
      metadata.setScopeName((String) scope.get("value"));
    }
    else if (annotations.hasAnnotation(javax.inject.Singleton.class.getName())
        || annotations.hasAnnotation(jakarta.inject.Singleton.class.getName())
        || annotations.hasAnnotation(org.springframework.stereotype.Component.class.getName())) {
      metadata.setScopeName(ConfigurableBeanFactory.SCOPE_SINGLETON);
    }
    else {
      metadata.setScopeName(ConfigurableBeanFactory.SCOPE_PROTOTYPE);
    }
    return metadata;
  }

  /**
   * Creates a repository from the recipe of that name, attaches its facets and starts it.
   */
  public Repository create(final String name, final String recipeName, final Map<String, Map<String, Object>> attributes)
      throws Exception
  {
    Recipe recipe = context.getBeansOfType(Recipe.class).values().stream()
        .filter(r -> recipeName.equals(named(r.getClass())))
        .findFirst().orElseThrow(() -> new IllegalStateException("No recipe " + recipeName));
    Configuration configuration = new Configuration();
    configuration.setRepositoryName(name);
    configuration.setAttributes(attributes);
    RepositoryImpl repository = new RepositoryImpl(configuration, recipe.getType(), recipe.getFormat(), baseUrl());
    recipe.apply(repository);
    repository.start();
    repositories.put(name, repository);
    return repository;
  }

  @Nullable
  private static String named(final Class<?> type) {
    javax.inject.Named named = type.getAnnotation(javax.inject.Named.class);
    if (named != null) {
      return named.value();
    }
    jakarta.inject.Named jakartaNamed = type.getAnnotation(jakarta.inject.Named.class);
    if (jakartaNamed != null) {
      return jakartaNamed.value();
    }
    Qualifier qualifier = type.getAnnotation(Qualifier.class);
    return qualifier == null ? null : qualifier.value();
  }

  private void serve(final HttpExchange exchange) throws IOException {
    try {
      String rawPath = exchange.getRequestURI().getRawPath();
      String[] parts = rawPath.split("/", 4);
      Repository repository = parts.length >= 3 && "repository".equals(parts[1]) ? repositories.get(parts[2]) : null;
      if (repository == null) {
        write(exchange, 404, "Repository not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        return;
      }
      Request request = request(exchange, "/" + (parts.length > 3 ? decode(parts[3]) : ""));
      String host = exchange.getRequestHeaders().getFirst("Host");
      BaseUrlHolder.set(host == null ? null : "http://" + host);
      Response response;
      try {
        response = repository.facet(ViewFacet.class).dispatch(request);
      }
      finally {
        BaseUrlHolder.set(null);
      }
      Payload payload = response.getPayload();
      byte[] body = null;
      if (payload != null) {
        try (InputStream in = payload.openInputStream()) {
          body = in.readAllBytes();
        }
      }
      else if (response.getStatus().getMessage() != null && !response.getStatus().isSuccessful()) {
        body = response.getStatus().getMessage().getBytes(StandardCharsets.UTF_8);
      }
      response.getHeaders().forEach(header -> exchange.getResponseHeaders().put(header.getKey(), header.getValue()));
      write(exchange, response.getStatus().getCode(), body, payload == null ? "text/plain" : payload.getContentType());
    }
    catch (Exception e) {
      log.warn("Failed: {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
      write(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
    }
    finally {
      exchange.close();
    }
  }

  private static void write(final HttpExchange exchange, final int code, @Nullable final byte[] body,
                            @Nullable final String contentType) throws IOException
  {
    if (contentType != null && body != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    boolean empty = body == null || "HEAD".equals(exchange.getRequestMethod()) || code == 204 || code == 304;
    exchange.sendResponseHeaders(code, empty ? -1 : body.length);
    if (!empty) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private static Request request(final HttpExchange exchange, final String path) throws IOException {
    Request.Builder builder = new Request.Builder().action(exchange.getRequestMethod()).path(path);
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        builder.parameter(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
    byte[] body = exchange.getRequestBody().readAllBytes();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("multipart/form-data")) {
      String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
      multiparts(body, boundary).forEach(builder::part);
    }
    else if (body.length > 0) {
      builder.payload(new BytesPayload(body, contentType));
    }
    return builder.build();
  }

  /**
   * A path segment decoded; unlike in a query, a plus stays a plus.
   */
  private static String decode(final String value) {
    return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /**
   * The parts of a multipart/form-data body.
   */
  static List<PartPayload> multiparts(final byte[] body, final String boundary) {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    List<PartPayload> parts = new java.util.ArrayList<>();
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int partStart = start + delimiter.length + 2;
      int next = indexOf(body, delimiter, partStart);
      if (next < 0 || partStart > body.length) {
        break;
      }
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
      String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
      byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
      parts.add(part(headers, content));
      start = next;
    }
    return parts;
  }

  private static PartPayload part(final String headers, final byte[] content) {
    String fieldName = headerParameter(headers, "name");
    String fileName = headerParameter(headers, "filename");
    String type = headers.lines().filter(line -> line.toLowerCase().startsWith("content-type:"))
        .map(line -> line.substring(13).trim()).findFirst().orElse(null);
    return new PartPayload()
    {
      @Override
      public String getName() {
        return fileName;
      }

      @Override
      public String getFieldName() {
        return fieldName;
      }

      @Override
      public boolean isFormField() {
        return fileName == null;
      }

      @Override
      public InputStream openInputStream() {
        return new java.io.ByteArrayInputStream(content);
      }

      @Override
      public long getSize() {
        return content.length;
      }

      @Override
      public String getContentType() {
        return type;
      }
    };
  }

  @Nullable
  private static String headerParameter(final String headers, final String name) {
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"?([^\";\r\n]*)\"?").matcher(headers);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * javax.inject as the host's container reads it: @Named qualifiers, @Named("${key:-default}") settings,
   * and javax.inject.Provider injection points.
   */
  static class Jsr330Resolver
      extends ContextAnnotationAutowireCandidateResolver
  {
    private final DefaultListableBeanFactory factory;

    Jsr330Resolver(final DefaultListableBeanFactory factory) {
      this.factory = factory;
      setBeanFactory(factory);
      addQualifierType(javax.inject.Named.class);
    }

    /**
     * As the host's container binds them, a concrete class is injected as exactly that class, not a subclass.
     */
    @Override
    public boolean isAutowireCandidate(final BeanDefinitionHolder holder, final DependencyDescriptor descriptor) {
      Class<?> type = descriptor.getDependencyType();
      String beanClass = holder.getBeanDefinition().getBeanClassName();
      if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && beanClass != null
          && !type.getName().equals(beanClass)) {
        return false;
      }
      return super.isAutowireCandidate(holder, descriptor);
    }

    /**
     * As the host's container has it, a set, list or map of parts is empty when none is there.
     */
    @Override
    public boolean isRequired(final DependencyDescriptor descriptor) {
      Class<?> type = descriptor.getDependencyType();
      return !java.util.Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)
          && super.isRequired(descriptor);
    }

    @Override
    public Object getSuggestedValue(final DependencyDescriptor descriptor) {
      for (Annotation annotation : descriptor.getAnnotations()) {
        if (annotation instanceof javax.inject.Named && ((javax.inject.Named) annotation).value().startsWith("${")) {
          String expression = ((javax.inject.Named) annotation).value();
          String body = expression.substring(2, expression.length() - 1);
          int separator = body.indexOf(":-");
          return separator < 0 ? System.getProperty(body)
              : System.getProperty(body.substring(0, separator), body.substring(separator + 2));
        }
      }
      return super.getSuggestedValue(descriptor);
    }

    @Override
    public Object getLazyResolutionProxyIfNecessary(final DependencyDescriptor descriptor, final String beanName) {
      if (descriptor.getDependencyType() == javax.inject.Provider.class) {
        DependencyDescriptor target = new DependencyDescriptor(descriptor);
        target.increaseNestingLevel();
        return (javax.inject.Provider<Object>) () -> factory.resolveDependency(target, beanName);
      }
      return super.getLazyResolutionProxyIfNecessary(descriptor, beanName);
    }
  }

}
