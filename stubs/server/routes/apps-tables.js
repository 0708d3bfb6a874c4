// Stand-in account server: card tables with friends. The server holds each table and its secret
// seed, deals, and referees every operation with the program's own rules: the Kotlin process
// `com.zenmerex.stubs.server.TableJudge` (stubs/kotlin) takes the table and the operation and
// answers the next table or a refusal. Each member sees the table from its own seat: `viewer`,
// only its own `open` cards, the seed's `commit` from the start and the `reveal` at the end.
//
// - A table is the client's TableItem JSON with `server: true` (game, rules, options, seats, log,
//   says, result, ...); the creator holds seat 0 as host. Members: the people seated and the
//   ones invited to a place.
//   GET /v1/zenmerex/tables -> {tables}; GET /v1/zenmerex/tables/<id> -> {table};
//   POST /v1/zenmerex/tables {id?, game, seats, options, deck, chat, waiting} -> {table} (an
//   invited seat must name a friend: 403 not-friends);
//   POST /v1/zenmerex/tables/<id>/op {op, ...} -> {table}, or 409 {error} with the refusal:
//   stale, not_your_turn, illegal_move, dealing, waiting, over, not_seated, not_host, started,
//   too_soon, said, ... Ops: act {a, n, say?, seat?}, say {text, kind?}, resign, leave, back,
//   look {look}, join; the host's start, hold, close, cancel, invite {seat, person, name},
//   revoke {seat}, addPlace {max}, removePlace {seat}, freePlace {seat}, seatAssistant {seat,
//   assistant, chat?}, options {options}, remind {seat}, drop {seat}; timer {seat} by anyone
//   at the table once the seat's time ran out.
// - Each change sends `update` {t: "table", table} (that member's view) to every member.
// - A full waiting table starts by itself 3.5 s after its last place was taken, unless held.
// - An honest win (one winner, one loser, nobody standing in or timed out) counts; ten at
//   draughts grant `draughts:gold`, a mate within 20 moves `chess:gold` (routes/apps.js signs).
// - Without the referee (no Java, or the classes not built) the routes answer 404, which hides
//   the tables in the client. It runs `java -cp $TABLE_JUDGE_CLASSPATH`, or else the repository's
//   target/classes with the Kotlin and kotlinx-serialization jars of the local Maven repository.
'use strict';
const crypto = require('node:crypto');
const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { spawn } = require('node:child_process');

const COUNTDOWN_MS = 3500;

function judgeClasspath() {
  if (process.env.TABLE_JUDGE_CLASSPATH) return process.env.TABLE_JUDGE_CLASSPATH;
  const root = path.join(__dirname, '..', '..', '..');
  const classes = path.join(root, 'target', 'classes');
  if (!fs.existsSync(path.join(classes, 'com', 'zenmerex', 'stubs', 'server', 'TableJudge.class'))) return null;
  const pom = fs.readFileSync(path.join(root, 'pom.xml'), 'utf8');
  const kotlin = (pom.match(/<kotlin\.version>([^<]+)</) || [])[1];
  const json = (pom.match(/kotlinx-serialization-json-jvm<\/artifactId><version>([^<]+)</) || [])[1];
  const repo = process.env.MAVEN_REPO || path.join(os.homedir(), '.m2', 'repository');
  const jars = [
    ['org/jetbrains/kotlin', 'kotlin-stdlib', kotlin],
    ['org/jetbrains/kotlinx', 'kotlinx-serialization-json-jvm', json],
    ['org/jetbrains/kotlinx', 'kotlinx-serialization-core-jvm', json],
  ].map(([g, a, v]) => path.join(repo, g, a, v || '?', `${a}-${v}.jar`));
  if (!jars.every((j) => fs.existsSync(j))) return null;
  return [classes, ...jars].join(path.delimiter);
}

/** The referee process: one request line in, one answer line out, in order. */
function startJudge() {
  const cp = judgeClasspath();
  if (!cp) return null;
  const java = process.env.JAVA_HOME ? path.join(process.env.JAVA_HOME, 'bin', 'java') : 'java';
  const child = spawn(java, ['-cp', cp, 'com.zenmerex.stubs.server.TableJudge'], { stdio: ['pipe', 'pipe', 'inherit'] });
  const waiting = [];
  let buffer = '';
  let dead = false;
  child.on('error', () => { dead = true; while (waiting.length) waiting.shift().reject(new Error('no table referee')); });
  child.on('exit', () => { dead = true; while (waiting.length) waiting.shift().reject(new Error('the table referee stopped')); });
  child.stdout.on('data', (chunk) => {
    buffer += chunk.toString('utf8');
    let i;
    while ((i = buffer.indexOf('\n')) >= 0) {
      const line = buffer.slice(0, i);
      buffer = buffer.slice(i + 1);
      const w = waiting.shift();
      if (w) w.resolve(JSON.parse(line));
    }
  });
  child.unref();
  child.stdout.unref();
  child.stdin.unref && child.stdin.unref();
  return {
    ask(request) {
      if (dead) return Promise.reject(new Error('no table referee'));
      return new Promise((resolve, reject) => {
        waiting.push({ resolve, reject });
        child.stdin.write(JSON.stringify(request) + '\n');
      });
    },
  };
}

module.exports = (app) => {
  const { db, HttpError } = app;
  const tables = db.tables = db.tables || {}; // id -> {table, seed}
  const queues = new Map(); // id -> the last operation on that table, so they run one at a time
  const serial = (id, work) => {
    const next = (queues.get(id) || Promise.resolve()).then(work);
    queues.set(id, next.catch(() => {}));
    return next;
  };
  let judge;
  const referee = () => {
    if (judge === undefined) judge = startJudge();
    if (!judge) throw new HttpError(404, 'not-found');
    return judge;
  };

  const nameOf = (account) => [account.profile.firstName, account.profile.lastName].filter(Boolean).join(' ') || account.profile.username || null;
  const members = (t) => [...new Set((t.seats || []).flatMap((s) => [s.person, s.pending ? s.invited : null]).filter(Boolean))];

  /** The table as [accountId] sees it: its seat, its own cards only. */
  function view(t, accountId) {
    const seats = t.seats || [];
    let viewer = seats.findIndex((s) => s.person === accountId && !s.pending);
    if (viewer < 0) viewer = seats.findIndex((s) => s.pending && s.invited === accountId);
    const open = {};
    if (viewer >= 0 && t.open && t.open[viewer]) open[viewer] = t.open[viewer];
    const v = Object.assign({}, t, { server: true, open });
    if (viewer >= 0) v.viewer = viewer;
    return v;
  }

  function own(account, id) {
    const rec = tables[id];
    if (!rec || !members(rec.table).includes(account.id)) throw new HttpError(404, 'not-found');
    return rec;
  }

  /** The person an ended table was honestly won by (one winner, one loser, nobody standing in), or null. */
  function honestWinner(t) {
    const r = t.result;
    if (!r || r.winners.length !== 1 || r.losers.length !== 1) return null;
    const w = t.seats[r.winners[0]];
    const l = t.seats[r.losers[0]];
    if (!w || !l || w.kind !== 'human' || !w.person || w.standIn || l.standIn) return null;
    if (t.log.some((e) => e.s === r.losers[0] && (e.by === 'timer' || e.by === 'bot'))) return null;
    return w.person;
  }

  /** Counts an honest win and grants what it earns: gold draughts for ten, gold chess for a mate within 20 moves. */
  function won(before, t) {
    const who = before.result ? null : honestWinner(t);
    if (!who || !app.grant) return;
    const wins = db.tableWins = db.tableWins || {};
    const mine = wins[who] = wins[who] || {};
    mine[t.game] = (mine[t.game] || 0) + 1;
    if (t.game === 'draughts' && mine[t.game] >= 10) app.grant(who, 'draughts:gold', '10 побед в шашках');
    const moves = t.log.filter((e) => e.s === t.result.winners[0] && e.a && !e.a.startsWith('draw')).length;
    if (t.game === 'chess' && t.result.reason === 'checkmate' && moves <= 20) app.grant(who, 'chess:gold', 'мат за 20 ходов');
  }

  function publish(rec, before) {
    for (const id of new Set([...before, ...members(rec.table)])) app.update(id, { t: 'table', table: view(rec.table, id) });
  }

  /** Asks the referee; a refusal becomes 409 {error}. */
  async function judged(rec, op, account) {
    const answer = await referee().ask({
      op, table: rec ? rec.table : null, seed: rec ? rec.seed : op.seed, person: account.id, name: nameOf(account), now: Date.now(),
    }).catch(() => { throw new HttpError(503, 'referee-unavailable'); });
    if (answer.error) throw new HttpError(409, answer.error);
    return answer.table;
  }

  /** Starts a full waiting table once its countdown ran out, unless it was held or changed. */
  function countdown(rec) {
    const t = rec.table;
    if (!t.waiting || !t.fullAt || t.hold || t.closed) return;
    const at = t.fullAt;
    setTimeout(() => serial(t.id, async () => {
      const now = rec.table;
      if (!now.waiting || now.fullAt !== at || now.hold || now.closed) return;
      const host = db.accounts[(now.seats.find((s) => s.host) || {}).person];
      if (!host) return;
      const before = members(now);
      try {
        rec.table = await judged(rec, { op: 'start' }, host);
        app.save();
        publish(rec, before);
      } catch (e) { /* someone changed the table first */ }
    }), Math.max(0, at + COUNTDOWN_MS - Date.now())).unref();
  }

  function friends(a, b) {
    const p = db.people;
    return !!(p && p.relations && p.relations[a] && p.relations[a][b] === 'friend');
  }

  app.route('GET', '/v1/zenmerex/tables', ({ account }) => {
    referee();
    return { tables: Object.values(tables).filter((r) => members(r.table).includes(account.id)).map((r) => view(r.table, account.id)) };
  });

  app.route('GET', '/v1/zenmerex/tables/:id', ({ account, params }) => {
    referee();
    return { table: view(own(account, params.id).table, account.id) };
  });

  app.route('POST', '/v1/zenmerex/tables', async ({ account, body }) => {
    const seats = Array.isArray(body.seats) ? body.seats : [];
    for (const s of seats.slice(1)) {
      if (s && s.invited && !friends(account.id, s.invited)) throw new HttpError(403, 'not-friends');
    }
    const id = typeof body.id === 'string' && body.id && !tables[body.id] ? body.id : crypto.randomUUID();
    const seed = crypto.randomBytes(32).toString('hex');
    const table = await judged(null, {
      op: 'create', id, seed, game: body.game, seats, options: body.options || {}, deck: body.deck || null,
      chat: body.chat || null, waiting: !!body.waiting,
    }, account);
    const rec = tables[id] = { table, seed };
    app.save();
    publish(rec, []);
    countdown(rec);
    return { table: view(table, account.id) };
  });

  app.route('POST', '/v1/zenmerex/tables/:id/op', ({ account, params, body }) => serial(params.id, async () => {
    const rec = own(account, params.id);
    if (body.op === 'invite' && !friends(account.id, body.person)) throw new HttpError(403, 'not-friends');
    const before = members(rec.table);
    const was = rec.table;
    rec.table = await judged(rec, body, account);
    won(was, rec.table);
    app.save();
    publish(rec, before);
    countdown(rec);
    return { table: view(rec.table, account.id) };
  }));
};
// The stand-in computer deals the account's own tables with the same referee.
module.exports.startJudge = startJudge;
