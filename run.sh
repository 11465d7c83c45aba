#!/usr/bin/env bash
# Starts the program against the stand-ins in stubs/: builds it when its sources changed, starts the
# stand-in cloud server (port 8787) and web services (port 8788) in the background unless their
# ports already answer, points the program at them and launches it.
#
#   ./run.sh           the standard edition
#   ./run.sh --thin    the thin edition
#
# The stand-ins keep running after the program ends (their process ids and logs are in
# target/stand-ins/; one already answering is left as it is); their data is kept in
# stub-server-data/. JAVA_OPTS adds options for the program's JVM.
set -euo pipefail
cd "$(dirname "$(readlink -f "$0")")"

CLOUD_PORT=8787
WEB_PORT=8788
DATA=stub-server-data
CLASSES=target/classes
CPFILE=target/run-classpath.txt
STUB_CLASSES=target/stand-ins/classes
LOGS=target/stand-ins

build_type=()
args=()
for a in "$@"; do
    if [ "$a" = "--thin" ]; then build_type=(-Dbuild_type=THIN); else args+=("$a"); fi
done

# ---- build the program when needed ----
stamp=target/.run-build
if [ ! -f "$stamp" ] || [ ! -f "$CPFILE" ] || [ ! -d "$CLASSES" ] \
        || [ -n "$(find pom.xml src/main stubs/universal-image-loader -newer "$stamp" -print -quit)" ]; then
    echo "Building the program..."
    mkdir -p target
    touch "$stamp.new"
    mvn -q -B -DskipTests compile dependency:build-classpath \
        -Dmdep.outputFile="$PWD/$CPFILE" -Dmdep.includeScope=runtime
    mv "$stamp.new" "$stamp"
fi
CP=$(cat "$CPFILE")

# ---- the stand-ins: compiled with javac, run with plain java ----
stub_stamp=$STUB_CLASSES/.stamp
if [ ! -f "$stub_stamp" ] || [ -n "$(find stubs/cloud-server stubs/web-services -name '*.java' -newer "$stub_stamp" -print -quit)" ]; then
    echo "Compiling the stand-ins..."
    rm -rf "$STUB_CLASSES"
    mkdir -p "$STUB_CLASSES"
    javac -nowarn -encoding UTF-8 -d "$STUB_CLASSES" -cp "$CP" \
        $(find stubs/cloud-server/src/main/java stubs/web-services/src/main/java -name '*.java')
    touch "$stub_stamp"
fi

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# start_stand_in NAME PORT MAIN-CLASS ARGS...: starts it in its own session unless PORT answers.
start_stand_in() {
    local name=$1 port=$2
    shift 2
    if port_open "$port"; then
        return
    fi
    mkdir -p "$LOGS"
    echo "Starting the stand-in $name on port $port (log: $LOGS/$name.log)"
    setsid nohup java -cp "$STUB_CLASSES:$CLASSES:$CP" "$@" > "$LOGS/$name.log" 2>&1 < /dev/null &
    echo $! > "$LOGS/$name.pid"
    for _ in $(seq 100); do
        if port_open "$port"; then
            return
        fi
        if ! kill -0 "$(cat "$LOGS/$name.pid")" 2>/dev/null; then
            echo "The stand-in $name did not start:" >&2
            tail -20 "$LOGS/$name.log" >&2
            exit 1
        fi
        sleep 0.2
    done
    echo "The stand-in $name does not answer on port $port" >&2
    exit 1
}

start_stand_in web-services "$WEB_PORT" stubs.webservices.WebServices "$WEB_PORT" "$DATA/web-services"
start_stand_in cloud-server "$CLOUD_PORT" stubs.cloudserver.CloudServer "$CLOUD_PORT" "$DATA" \
    "http://127.0.0.1:$WEB_PORT/tokeninfo"

# ---- the program's private-server setting (config.properties in its data folder, which is
# .dbapp under Java's user.home) ----
# shellcheck disable=SC2086
app_dir=$(java ${JAVA_OPTS:-} -XshowSettings:properties -version 2>&1 | sed -n 's/^ *user\.home = //p')/.dbapp
config=$app_dir/config.properties
mkdir -p "$app_dir"
touch "$config"
set_if_unset() {
    if ! grep -Eq "^[[:space:]]*$1[[:space:]]*[=:]" "$config"; then
        if [ -s "$config" ] && [ -n "$(tail -c1 "$config")" ]; then echo >> "$config"; fi
        echo "$1=$2" >> "$config"
    fi
}
set_if_unset private_server true
set_if_unset private_server_host "127.0.0.1:$CLOUD_PORT"

# ---- the program; the web services are given as system properties ----
read -r -a jvm_flags <<< "$(sed -n 's:.*<jvm.flags>\(.*\)</jvm.flags>.*:\1:p' pom.xml)"
web=http://127.0.0.1:$WEB_PORT
exec java "${jvm_flags[@]}" ${JAVA_OPTS:-} \
    -Dgoogle_sign_in_url="$web" \
    -Dupdate_site="$web/updates/" \
    -Danalytics_url="$web/collect" \
    -Dgoogle_maps_url="$web" \
    -Dgoogle_maps_key=AIzaStandIn \
    -Dthemoviedb_url="$web" \
    -Dthemoviedb_image_url="$web/t/p/" \
    -Dthemoviedb_api_key=stand-in \
    -Dga_tracking_id=UA-STAND-IN \
    "${build_type[@]}" \
    -cp "$CLASSES:$CP" com.ixvara.mementofx.Launcher "${args[@]}"
