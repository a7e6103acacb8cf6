package app.board

import com.altatix.scene.DefaultEnvironment

/**
 * Maps natural-language words from a spoken/typed command to a service kind
 * (database, redis, queue, ...).
 */
object ServiceClassifier {

    // Keyword sets are split on [^a-z0-9], so multi-word concepts are joined
    // (nextdotjs, googlecloudstorage) rather than keyed with spaces.
    private val categoryRules = listOf<Pair<Set<String>, String>>(
        // AI models first; their words are pulled from the provider catalog.
        (AiProviders.providers.flatMap { it.words } + AiProviders.modelWords).toSet() to "model",
        setOf("redis", "memcached", "memcache", "elasticache", "cache", "valkey") to "cache",
        setOf("elasticsearch", "opensearch", "solr", "algolia", "meilisearch", "index", "search") to "index",
        setOf("s3", "amazons3", "gcs", "googlecloudstorage", "bucket", "blob", "storage", "minio", "cloudinary") to "storage",
        setOf("kafka", "sns", "pubsub", "topic", "eventbridge", "nats") to "topic",
        setOf("sqs", "rabbitmq", "queue", "celery", "sidekiq", "bullmq") to "queue",
        setOf("db", "database", "postgres", "postgresql", "mysql", "mariadb", "sqlite", "mongo", "mongodb", "dynamodb", "dynamo", "rds", "aurora", "cassandra", "supabase", "firestore", "sql", "store") to "database",
        setOf("cdn", "cloudfront", "cloudflare", "fastly", "akamai") to "cdn",
        setOf("dns", "route53") to "dns",
        setOf("lb", "alb", "elb", "nginx", "haproxy", "balancer", "traefik", "envoy") to "load-balancer",
        setOf("gateway", "ingress", "kong", "apigee", "proxy") to "gateway",
        setOf("worker", "job", "jobs", "cron", "consumer", "scheduler") to "worker",
        setOf("users", "customers", "people", "visitors") to "users",
        setOf("user", "customer", "admin", "person", "actor") to "user",
        setOf("iphone", "ios", "ipados") to "iphone",
        setOf("android") to "android",
        setOf("ipad", "tablet") to "tablet",
        setOf("smartwatch", "watchos", "wearos", "applewatch") to "watch",
        setOf("laptop", "macbook") to "laptop",
        setOf("desktop", "pc", "imac", "electron") to "desktop",
        setOf("browser", "chrome", "safari", "firefox") to "browser",
        setOf("mobile", "phone") to "phone",
        setOf("web", "frontend", "client", "react", "nextdotjs", "vuedotjs", "angular", "svelte", "spa") to "client",
        setOf("vault", "secrets", "secret", "kms") to "vault",
        setOf("token", "jwt", "session", "oauth", "auth0", "okta") to "token",
        setOf("prometheus", "grafana", "datadog", "monitor", "monitoring", "metrics", "sentry", "newrelic") to "monitor",
        setOf("log", "logs", "logging", "elk", "loki", "splunk") to "log",
        setOf("stripe", "paypal", "twilio", "sendgrid", "provider", "external", "internet", "thirdparty") to "internet",
        setOf("api", "service", "server", "backend", "lambda", "function", "microservice", "docker", "kubernetes", "nodedotjs", "spring", "ktor", "django", "flask", "rails", "express", "fastapi") to "service"
    )

    /**
     * Explicit technology mentions → catalog slug, checked in order.
     */
    private val techRules = listOf(
        setOf("postgres", "postgresql") to "postgresql",
        setOf("mysql") to "mysql",
        setOf("sqlite") to "sqlite",
        setOf("mongo", "mongodb") to "mongodb",
        setOf("redis") to "redis",
        setOf("mariadb") to "mariadb",
        setOf("elasticsearch") to "elasticsearch",
        setOf("cassandra") to "apachecassandra",
        setOf("supabase") to "supabase",
        setOf("kafka") to "apachekafka",
        setOf("rabbitmq") to "rabbitmq",
        setOf("docker") to "docker",
        setOf("kubernetes", "k8s") to "kubernetes",
        setOf("terraform") to "terraform",
        setOf("nginx") to "nginx",
        setOf("cloudflare") to "cloudflare",
        setOf("firebase") to "firebase",
        setOf("vercel") to "vercel",
        setOf("stripe") to "stripe",
        setOf("graphql") to "graphql",
        setOf("react") to "react",
        setOf("kotlin") to "kotlin",
        setOf("spring") to "spring",
        setOf("github") to "github",
        setOf("grafana") to "grafana",
        setOf("prometheus") to "prometheus",
        setOf("sentry") to "sentry"
    )

    /** Technology slug from an explicit name in the words, else an AI provider's slug, or null. */
    fun resolveSlug(vararg words: String?): String? {
        val tokens = tokenize(*words)
        // techRules are checked in list order. For example "postgres on docker" gives
        // "postgresql", because that rule comes before docker. AI providers are consulted only
        // when no tech rule matches.
        techRules.firstOrNull { tokens.any { token -> token in it.first } }?.let { return it.second }
        return AiProviders.findByWords(tokens)?.slug
    }

    /**
     * These match whole tokens only, so "restart" or "ending" do not count as phase words.
     */
    private val startWords = setOf("start", "begin", "begins", "starts")
    private val endWords = setOf("end", "ends", "finish", "finished", "done", "stop")

    // Categories a "store" or "component" kind may be narrowed to.
    private val storeKinds = setOf("cache", "index", "storage")
    private val componentKinds = setOf("worker", "service", "gateway", "load-balancer")

    /**
     * Classify a journey word as "start", "end", or the category it names
     * ("cache", "user", ...) — or null if it names none.
     */
    fun classifyPhase(word: String): String? {
        val tokens = tokenize(word)
        return when {
            // Start words are checked before end words, and both outrank categories. So "stop
            // cache" gives "end", and a word holding both start and end tokens gives "start".
            tokens.any { it in startWords } -> "start"
            tokens.any { it in endWords } -> "end"
            else -> findCategory(word)
        }
    }

    fun findCategory(vararg words: String?): String? {
        val tokens = tokenize(*words)
        // The first rule in list order wins, so overlaps resolve by position. For example "kafka
        // queue" gives "topic", because the topic rule comes before the queue rule. Moving a rule
        // changes results.
        return categoryRules.firstOrNull { rule -> rule.first.any { it in tokens } }?.second
    }

    /**
     * The kind an element should take: a "store", "component" or "topic" kind
     * is narrowed to the category inferred from the parts where that fits; an
     * environment kind (phone, laptop, ...) stays as it is; otherwise the
     * inferred category, or "service".
     */
    fun resolveKind(kind: String?, vararg parts: String?): String {
        // With no parts, or parts naming nothing, category is null. The result is then the
        // environment kind or "service".
        val category = findCategory(*parts)
        return when {
            // The !! cannot fail here, because null is never in storeKinds. For example
            // resolveKind("store", "redis") gives "cache".
            kind == "store" && category in storeKinds -> category!!
            kind == "component" && category in componentKinds -> category!!
            // A "topic" kind is narrowed only to "queue". Other inferred categories fall through
            // to the checks below.
            kind == "topic" && category == "queue" -> "queue"
            // An actor/environment device is itself; never reclassify as a service.
            kind != null && DefaultEnvironment.findEnvironment(kind) != null -> kind
            else -> category ?: "service"
        }
    }

    /**
     * Input is lowercased before splitting, and every other character acts as a separator,
     * including non-ASCII letters. For example "Node.js API" becomes {"node", "js", "api"}. Null
     * entries are dropped.
     */
    private fun tokenize(vararg words: String?): Set<String> =
        words.filterNotNull()
            .flatMap { it.lowercase().split(Regex("[^a-z0-9]+")) }
            .filter { it.isNotEmpty() }
            .toSet()
}
