// Stand-in account server: the apps' own routes. Plans, notes, tasks, games, movies and
// achievements live sealed in kv (routes/account.js); here are what the server itself keeps:
//
// - Automations: {id, name, schedule: {kind: cron, expr, timezone?} | {kind: interval, everyMs} |
//   {kind: manual}, enabled, template (sealed, account-scoped kind 2: prompt, directory, agent),
//   machineId, existingSessionId, nextRunAt, lastError, failureCount, createdAt, updatedAt}.
//   GET /v1/automations -> {automations}; POST /v1/automations {name, schedule, enabled, template,
//   machineId, existingSessionId} -> {automation}; PUT /v1/automations/<id> (same body);
//   POST /v1/automations/<id>/enabled {enabled}; DELETE /v1/automations/<id>;
//   POST /v1/automations/<id>/run -> {run}; GET /v1/automations/<id>/runs -> {runs}.
//   A run {id, automationId, state: queued|claimed|running|succeeded|failed, scheduledAt,
//   startedAt, finishedAt, sessionId, errorCode, errorMessage} is queued when the schedule comes
//   due (or on run); the machine that runs it takes it with POST /v1/automations/runs/<id>/claim
//   -> {run, automation} and reports POST /v1/automations/runs/<id>/finish {state, sessionId,
//   errorCode, errorMessage}. Each change sends `update` {t: "automation", automation} or
//   {t: "automation-run", run}.
// - Premium: GET /v1/zenmerex/premium -> {premium, forever, until, badge, admin}. The stand-in
//   sells nothing: an account is on the free plan unless an admin granted premium. Admins are the
//   account ids in STANDIN_ADMINS (comma separated); only they may POST /v1/zenmerex/premium/grants
//   {account, until, badge}, DELETE /v1/zenmerex/premium/grants/<account> and POST|PATCH|DELETE
//   /v1/zenmerex/badge-categories[/<id>] {label, color} (else 403 not-admin).
// - Grants: GET /v1/zenmerex/grants/keys -> {keys: [{kid, publicKey}]} (the server's Ed25519 key);
//   GET /v1/zenmerex/grants -> {items: [{item, at, why, grant}]}, tokens `hg1.<claims>.<sig>`.
//   Honest wins at server tables earn them (app.grant, called by routes/apps-tables.js).
// - Achievements: GET /v1/zenmerex/achievements -> {earned, visible}; POST with {earned} and/or
//   {visible} -> the same.
// - Push check: POST /v1/zenmerex/push/test {nonce, token} -> {ok, apns?}; the nonce comes back
//   as `update` {t: "push-test", nonce}. No push service stands behind it: a token gets
//   apns {outcome: "off"}.
// - Bug reports (receiver at <server>/reports): POST /reports/v1/reports/session {clientReportId,
//   form, artifacts} -> {reportId, uploadTargets: [{uploadUrl}]}; PUT <uploadUrl> with the raw
//   piece and X-Upload-Offset -> {offset} (409 {offset} at a wrong offset);
//   POST /reports/v1/reports/submit {reportId} -> {issueNumber, reportNumber}.
// - Connected services (the accounts of agents' providers): PUT|DELETE
//   /v2/connect/<service>/profiles/<profile>/credential {sealed, expectedRevision?} ->
//   {credentialRevision} (409 revision_mismatch), listed in the profile as connectedServicesV2
//   and connectedServiceCredentialRevisionsV1; groups GET|PATCH /v2/connect/<service>/groups/<id>,
//   POST /v2/connect/<service>/groups, POST .../members, PATCH .../members/<profile>, each with
//   expectedGeneration (409 conflict). Provider lookups (device login, usage) have no provider
//   behind the stand-in: 503 provider-unreachable and 404 for usage.
'use strict';
const crypto = require('node:crypto');

const HOUR = 3600000;

// ---- cron: five fields, minute hour day-of-month month day-of-week, in a time zone ----

function field(text, min, max) {
  const out = new Set();
  for (const part of text.split(',')) {
    const m = /^(\*|(\d+)(?:-(\d+))?)(?:\/(\d+))?$/.exec(part);
    if (!m) return null;
    const from = m[1] === '*' ? min : Number(m[2]);
    const to = m[1] === '*' ? max : m[3] !== undefined ? Number(m[3]) : m[4] ? max : from;
    const step = m[4] ? Number(m[4]) : 1;
    if (from < min || to > max || from > to || step < 1) return null;
    for (let v = from; v <= to; v += step) out.add(v);
  }
  return out;
}

function parseCron(expr) {
  const f = String(expr || '').trim().split(/\s+/);
  if (f.length !== 5) return null;
  const c = {
    minutes: field(f[0], 0, 59), hours: field(f[1], 0, 23), dom: field(f[2], 1, 31), months: field(f[3], 1, 12), dow: field(f[4], 0, 7),
    anyDay: f[2] === '*' || f[4] === '*',
  };
  if (Object.values(c).some((v) => v === null)) return null;
  if (c.dow.has(7)) c.dow.add(0);
  return c;
}

/** Local time minus UTC at [ms] in zone [tz], in ms. */
function offset(ms, tz) {
  const p = {};
  for (const x of new Intl.DateTimeFormat('en-US', {
    timeZone: tz, hourCycle: 'h23', year: 'numeric', month: 'numeric', day: 'numeric', hour: 'numeric', minute: 'numeric', second: 'numeric',
  }).formatToParts(new Date(ms))) p[x.type] = Number(x.value);
  return Date.UTC(p.year, p.month - 1, p.day, p.hour, p.minute, p.second) - Math.floor(ms / 1000) * 1000;
}

/** The first time after [after] that [expr] names in [tz]; null when none within a year. */
function nextCron(expr, tz, after) {
  const c = parseCron(expr);
  if (!c) return null;
  try { new Intl.DateTimeFormat('en-US', { timeZone: tz }); } catch (e) { tz = undefined; }
  tz = tz || Intl.DateTimeFormat().resolvedOptions().timeZone;
  const local = new Date(after + offset(after, tz));
  const hours = [...c.hours].sort((a, b) => a - b);
  const minutes = [...c.minutes].sort((a, b) => a - b);
  for (let day = 0; day <= 370; day++) {
    const d = new Date(Date.UTC(local.getUTCFullYear(), local.getUTCMonth(), local.getUTCDate() + day));
    if (!c.months.has(d.getUTCMonth() + 1)) continue;
    const domOk = c.dom.has(d.getUTCDate());
    const dowOk = c.dow.has(d.getUTCDay());
    if (c.anyDay ? !(domOk && dowOk) : !(domOk || dowOk)) continue;
    for (const h of hours) {
      for (const m of minutes) {
        const wall = Date.UTC(d.getUTCFullYear(), d.getUTCMonth(), d.getUTCDate(), h, m);
        let t = wall - offset(wall, tz);
        t = wall - offset(t, tz);
        if (t > after) return t;
      }
    }
  }
  return null;
}

function nextRun(schedule, after, last) {
  if (!schedule) return null;
  if (schedule.kind === 'interval') {
    const every = Math.max(Number(schedule.everyMs) || 0, 60000);
    let t = last || after + every;
    while (t <= after) t += every;
    return t;
  }
  if (schedule.kind === 'cron') return nextCron(schedule.expr, schedule.timezone, after);
  return null;
}

module.exports = (app) => {
  const { db, HttpError } = app;
  const A = db.apps = db.apps || { automations: {}, runs: {}, premium: {}, categories: {}, grants: {}, reports: {}, achievements: {}, connect: {}, counters: { report: 0 } };

  // ---- automations ----

  function automationOf(account, id) {
    const a = A.automations[id];
    if (!a || a.accountId !== account.id) throw new HttpError(404, 'not-found');
    return a;
  }
  const wire = (a) => { const { accountId, ...rest } = a; return rest; };

  function schedule(s) {
    if (!s || !['cron', 'interval', 'manual'].includes(s.kind)) throw new HttpError(400, 'invalid-schedule');
    if (s.kind === 'cron' && !parseCron(s.expr)) throw new HttpError(400, 'invalid-cron');
    if (s.kind === 'interval' && !(Number(s.everyMs) > 0)) throw new HttpError(400, 'invalid-interval');
    return s.kind === 'cron' ? { kind: 'cron', expr: String(s.expr).trim(), timezone: s.timezone || null }
      : s.kind === 'interval' ? { kind: 'interval', everyMs: Number(s.everyMs) } : { kind: 'manual' };
  }

  function fill(a, body, now) {
    if (typeof body.name !== 'string' || !body.name.trim()) throw new HttpError(400, 'missing-name');
    if (typeof body.template !== 'string') throw new HttpError(400, 'missing-template');
    const changed = JSON.stringify(a.schedule) !== JSON.stringify(schedule(body.schedule));
    a.name = body.name.trim();
    a.schedule = schedule(body.schedule);
    a.template = body.template;
    a.machineId = body.machineId || null;
    a.existingSessionId = body.existingSessionId || null;
    a.enabled = body.enabled !== false;
    if (changed || a.nextRunAt == null) a.nextRunAt = a.enabled ? nextRun(a.schedule, now, null) : null;
    a.updatedAt = now;
    app.save();
    app.update(a.accountId, { t: 'automation', automation: wire(a) });
    return { automation: wire(a) };
  }

  function queue(a, scheduledAt) {
    const run = {
      id: crypto.randomUUID(), automationId: a.id, state: 'queued', scheduledAt, startedAt: null, finishedAt: null,
      sessionId: a.existingSessionId, errorCode: null, errorMessage: null,
    };
    A.runs[run.id] = run;
    app.save();
    app.update(a.accountId, { t: 'automation-run', run, machineId: a.machineId });
    return run;
  }

  // Due schedules queue their runs; a late server queues one run, not every missed one.
  setInterval(() => {
    const now = Date.now();
    for (const a of Object.values(A.automations)) {
      if (!a.enabled || a.nextRunAt == null || a.nextRunAt > now) continue;
      queue(a, a.nextRunAt);
      a.nextRunAt = nextRun(a.schedule, now, a.nextRunAt);
      app.update(a.accountId, { t: 'automation', automation: wire(a) });
    }
  }, 1000).unref();

  app.route('GET', '/v1/automations', ({ account }) => ({
    automations: Object.values(A.automations).filter((a) => a.accountId === account.id).map(wire),
  }));

  app.route('POST', '/v1/automations', ({ account, body }) => {
    const now = Date.now();
    const id = crypto.randomUUID();
    const a = A.automations[id] = { id, accountId: account.id, createdAt: now, lastError: null, failureCount: 0, nextRunAt: null };
    try { return fill(a, body, now); } catch (e) { delete A.automations[a.id]; throw e; }
  });

  app.route('PUT', '/v1/automations/:id', ({ account, params, body }) => fill(automationOf(account, params.id), body, Date.now()));

  app.route('POST', '/v1/automations/:id/enabled', ({ account, params, body }) => {
    const a = automationOf(account, params.id);
    a.enabled = !!body.enabled;
    a.nextRunAt = a.enabled ? nextRun(a.schedule, Date.now(), null) : null;
    a.updatedAt = Date.now();
    app.save();
    app.update(account.id, { t: 'automation', automation: wire(a) });
    return { automation: wire(a) };
  });

  app.route('DELETE', '/v1/automations/:id', ({ account, params }) => {
    automationOf(account, params.id);
    delete A.automations[params.id];
    for (const [id, r] of Object.entries(A.runs)) if (r.automationId === params.id) delete A.runs[id];
    app.save();
    app.update(account.id, { t: 'automation', removed: params.id });
  });

  app.route('POST', '/v1/automations/:id/run', ({ account, params }) => ({ run: queue(automationOf(account, params.id), Date.now()) }));

  app.route('GET', '/v1/automations/:id/runs', ({ account, params }) => {
    automationOf(account, params.id);
    const runs = Object.values(A.runs).filter((r) => r.automationId === params.id).sort((x, y) => y.scheduledAt - x.scheduledAt);
    return { runs: runs.slice(0, 100) };
  });

  function runOf(account, id) {
    const run = A.runs[id];
    if (!run) throw new HttpError(404, 'not-found');
    return { run, automation: automationOf(account, run.automationId) };
  }

  app.route('POST', '/v1/automations/runs/:id/claim', ({ account, params }) => {
    const { run, automation } = runOf(account, params.id);
    if (run.state !== 'queued') throw new HttpError(409, 'already-claimed');
    Object.assign(run, { state: 'claimed', startedAt: Date.now() });
    app.save();
    app.update(account.id, { t: 'automation-run', run });
    return { run, automation: wire(automation) };
  });

  app.route('POST', '/v1/automations/runs/:id/finish', ({ account, params, body }) => {
    const { run, automation } = runOf(account, params.id);
    const state = ['running', 'succeeded', 'failed'].includes(body.state) ? body.state : 'failed';
    Object.assign(run, {
      state, sessionId: body.sessionId || run.sessionId, errorCode: body.errorCode || null, errorMessage: body.errorMessage || null,
      finishedAt: state === 'running' ? null : Date.now(),
    });
    if (state === 'failed') Object.assign(automation, { lastError: run.errorMessage || run.errorCode, failureCount: (automation.failureCount || 0) + 1 });
    if (state === 'succeeded') Object.assign(automation, { lastError: null, failureCount: 0 });
    app.save();
    app.update(account.id, { t: 'automation-run', run });
    app.update(account.id, { t: 'automation', automation: wire(automation) });
    return { run };
  });

  // ---- premium, badge categories ----

  const admins = new Set((process.env.STANDIN_ADMINS || '').split(',').map((s) => s.trim()).filter(Boolean));
  function admin(account) {
    if (!admins.has(account.id)) throw new HttpError(403, 'not-admin');
  }

  app.route('GET', '/v1/zenmerex/premium', ({ account }) => {
    const g = A.premium[account.id];
    const active = !!g && !g.revokedAt && (g.until == null || g.until > Date.now());
    const state = { premium: active, admin: admins.has(account.id) };
    if (active) Object.assign(state, { forever: g.until == null, until: g.until, badge: g.badge, badgeLabel: g.badgeLabel, via: 'owner' });
    return state;
  });

  app.route('POST', '/v1/zenmerex/premium/grants', ({ account, body }) => {
    admin(account);
    if (!db.accounts[body.account]) throw new HttpError(404, 'not-found');
    const cat = body.badge && A.categories[String(body.badge).split(':').pop()];
    A.premium[body.account] = { until: body.until == null ? null : Number(body.until), badge: body.badge || null, badgeLabel: cat ? cat.label : null, grantedBy: account.id, at: Date.now(), revokedAt: null };
    app.save();
    app.update(body.account, { t: 'premium' });
  });

  app.route('DELETE', '/v1/zenmerex/premium/grants/:id', ({ account, params }) => {
    admin(account);
    const g = A.premium[params.id];
    if (g) g.revokedAt = Date.now();
    app.save();
    app.update(params.id, { t: 'premium' });
  });

  app.route('POST', '/v1/zenmerex/badge-categories', ({ account, body }) => {
    admin(account);
    const label = String(body.label || '').trim();
    if (!label || label.length > 24) throw new HttpError(400, 'invalid-label');
    const id = crypto.randomBytes(6).toString('hex');
    A.categories[id] = { id, label, color: body.color || 'gold', people: 0 };
    app.save();
    return { category: A.categories[id] };
  });

  app.route('PATCH', '/v1/zenmerex/badge-categories/:id', ({ account, params, body }) => {
    admin(account);
    const c = A.categories[params.id];
    if (!c) throw new HttpError(404, 'not-found');
    if (body.label != null) c.label = String(body.label).trim();
    if (body.color != null) c.color = body.color;
    app.save();
    return { category: c };
  });

  app.route('DELETE', '/v1/zenmerex/badge-categories/:id', ({ account, params }) => {
    admin(account);
    delete A.categories[params.id];
    app.save();
  });

  // ---- grants: signed tokens for what an account earned ----

  if (!A.grantKey) {
    const { privateKey } = crypto.generateKeyPairSync('ed25519');
    A.grantKey = privateKey.export({ type: 'pkcs8', format: 'der' }).toString('base64');
  }
  const grantKey = crypto.createPrivateKey({ key: Buffer.from(A.grantKey, 'base64'), format: 'der', type: 'pkcs8' });
  const grantPublic = crypto.createPublicKey(grantKey).export({ type: 'spki', format: 'der' }).subarray(12);
  const kid = crypto.createHash('sha256').update(grantPublic).digest('base64url').slice(0, 16);

  /** Signs [item] to [accountId] once, for [why]. */
  app.grant = (accountId, item, why) => {
    const own = A.grants[accountId] = A.grants[accountId] || [];
    if (own.some((g) => g.item === item)) return;
    const at = Date.now();
    const claims = Buffer.from(JSON.stringify({ v: 1, kid, sub: accountId, item, at, why, basis: 'relay' })).toString('base64url');
    const signed = 'hg1.' + claims;
    own.push({ item, at, why, grant: signed + '.' + crypto.sign(null, Buffer.from(signed), grantKey).toString('base64url') });
    app.save();
    app.update(accountId, { t: 'grants' });
  };

  app.route('GET', '/v1/zenmerex/grants/keys', () => ({ keys: [{ kid, publicKey: grantPublic.toString('base64url') }] }));
  app.route('GET', '/v1/zenmerex/grants', ({ account }) => ({ items: A.grants[account.id] || [] }));

  // ---- achievements shown in the profile ----

  const book = (account) => A.achievements[account.id] = A.achievements[account.id] || { earned: [], visible: true };
  app.route('GET', '/v1/zenmerex/achievements', ({ account }) => book(account));
  app.route('POST', '/v1/zenmerex/achievements', ({ account, body }) => {
    const b = book(account);
    if (Array.isArray(body.earned)) b.earned = body.earned;
    if (typeof body.visible === 'boolean') b.visible = body.visible;
    app.save();
    return b;
  });

  // ---- push check ----

  app.route('POST', '/v1/zenmerex/push/test', ({ account, body }) => {
    if (typeof body.nonce !== 'string' || !body.nonce) throw new HttpError(400, 'missing-nonce');
    setTimeout(() => app.update(account.id, { t: 'push-test', nonce: body.nonce }), 0);
    return body.token ? { ok: true, apns: { outcome: 'off' } } : { ok: true };
  });

  // ---- bug reports ----

  app.route('POST', '/reports/v1/reports/session', ({ account, body, req }) => {
    const artifacts = Array.isArray(body.artifacts) ? body.artifacts : [];
    const id = crypto.randomUUID();
    A.reports[id] = {
      id, accountId: account.id, clientReportId: body.clientReportId, form: body.form, createdAt: Date.now(),
      artifacts: artifacts.map((a) => ({ filename: a.filename, contentType: a.contentType, sizeBytes: Number(a.sizeBytes) || 0, data: '' })),
    };
    app.save();
    return { reportId: id, uploadTargets: artifacts.map((_, i) => ({ uploadUrl: `http://${req.headers.host}/reports/v1/reports/${id}/artifacts/${i}` })) };
  });

  app.route('PUT', '/reports/v1/reports/:id/artifacts/:n', ({ params, body, req }) => {
    const report = A.reports[params.id];
    const a = report && report.artifacts[Number(params.n)];
    if (!a) throw new HttpError(404, 'not-found');
    const have = Buffer.from(a.data, 'base64');
    const at = Number(req.headers['x-upload-offset']);
    if (at !== have.length) throw new HttpError(409, 'wrong-offset', { offset: have.length });
    const piece = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
    const all = Buffer.concat([have, piece]);
    if (all.length > a.sizeBytes) throw new HttpError(413, 'too-large');
    a.data = all.toString('base64');
    app.save();
    return { offset: all.length };
  }, true);

  app.route('POST', '/reports/v1/reports/submit', ({ account, body }) => {
    const report = A.reports[body.reportId];
    if (!report || report.accountId !== account.id) throw new HttpError(404, 'not-found');
    if (report.artifacts.some((a) => Buffer.from(a.data, 'base64').length !== a.sizeBytes)) throw new HttpError(409, 'incomplete');
    if (!report.number) report.number = ++A.counters.report;
    app.save();
    return { issueNumber: report.number, reportNumber: 'R-' + report.number };
  });

  // ---- connected services ----

  function services(account) {
    const p = account.profile;
    p.connectedServicesV2 = p.connectedServicesV2 || [];
    p.connectedServiceCredentialRevisionsV1 = p.connectedServiceCredentialRevisionsV1 || [];
    return p;
  }
  function service(account, id, make) {
    const p = services(account);
    let s = p.connectedServicesV2.find((x) => x.serviceId === id);
    if (!s && make) p.connectedServicesV2.push(s = { serviceId: id, profiles: [], groups: [] });
    return s || null;
  }
  const profileChanged = (account) => app.update(account.id, { t: 'update-account', id: account.id });

  app.route('PUT', '/v2/connect/:service/profiles/:profile/credential', ({ account, params, body }) => {
    if (typeof body.sealed !== 'string') throw new HttpError(400, 'missing-sealed');
    const p = services(account);
    const key = (r) => r.serviceId === params.service && r.profileId === params.profile;
    const rev = p.connectedServiceCredentialRevisionsV1.find(key);
    if (body.expectedRevision && (!rev || rev.credentialRevision !== body.expectedRevision)) throw new HttpError(409, 'revision_mismatch');
    const revision = crypto.randomBytes(8).toString('hex');
    A.connect[`${account.id}/${params.service}/${params.profile}`] = body.sealed;
    if (rev) rev.credentialRevision = revision;
    else p.connectedServiceCredentialRevisionsV1.push({ serviceId: params.service, profileId: params.profile, credentialRevision: revision });
    const s = service(account, params.service, true);
    if (!s.profiles.some((x) => x.profileId === params.profile)) s.profiles.push({ profileId: params.profile, status: 'connected', kind: body.kind || null });
    app.save();
    profileChanged(account);
    return { credentialRevision: revision };
  });

  app.route('DELETE', '/v2/connect/:service/profiles/:profile/credential', ({ account, params, query }) => {
    const p = services(account);
    const key = (r) => r.serviceId === params.service && r.profileId === params.profile;
    const rev = p.connectedServiceCredentialRevisionsV1.find(key);
    if (!rev) throw new HttpError(404, 'not_found');
    if (query.get('revision') && query.get('revision') !== rev.credentialRevision) throw new HttpError(409, 'revision_mismatch');
    p.connectedServiceCredentialRevisionsV1 = p.connectedServiceCredentialRevisionsV1.filter((r) => !key(r));
    delete A.connect[`${account.id}/${params.service}/${params.profile}`];
    const s = service(account, params.service, false);
    if (s) {
      s.profiles = s.profiles.filter((x) => x.profileId !== params.profile);
      if (query.get('cleanupGroups') === 'true') {
        for (const g of s.groups) g.memberProfileIds = g.memberProfileIds.filter((x) => x !== params.profile);
      }
    }
    app.save();
    profileChanged(account);
  });

  function group(account, params) {
    const g = (service(account, params.service, false) || { groups: [] }).groups.find((x) => x.groupId === params.group);
    if (!g) throw new HttpError(404, 'not_found');
    return g;
  }
  function generation(g, body) {
    if (body.expectedGeneration != null && body.expectedGeneration !== g.generation) throw new HttpError(409, 'conflict');
    g.generation++;
  }
  function groupChanged(account, g) {
    app.save();
    profileChanged(account);
    return { group: g };
  }

  app.route('GET', '/v2/connect/:service/groups/:group', ({ account, params }) => ({ group: group(account, params) }));

  app.route('POST', '/v2/connect/:service/groups', ({ account, params, body }) => {
    const s = service(account, params.service, true);
    if (!body.groupId || s.groups.some((x) => x.groupId === body.groupId)) throw new HttpError(409, 'conflict');
    const members = Array.isArray(body.members) ? body.members : [];
    const g = {
      groupId: body.groupId, displayName: body.displayName || body.groupId, policy: body.policy || {}, generation: 1,
      members, memberProfileIds: members.filter((m) => m.enabled !== false).map((m) => m.profileId),
      activeProfileId: body.activeProfileId || (members[0] && members[0].profileId) || null,
    };
    s.groups.push(g);
    return groupChanged(account, g);
  });

  app.route('PATCH', '/v2/connect/:service/groups/:group', ({ account, params, body }) => {
    const g = group(account, params);
    generation(g, body);
    if (body.policy) g.policy = body.policy;
    if (body.activeProfileId !== undefined) g.activeProfileId = body.activeProfileId;
    if (body.displayName) g.displayName = body.displayName;
    return groupChanged(account, g);
  });

  function member(g, m) {
    g.members = g.members.filter((x) => x.profileId !== m.profileId).concat([m]);
    g.memberProfileIds = g.members.filter((x) => x.enabled !== false).sort((x, y) => (x.priority || 0) - (y.priority || 0)).map((x) => x.profileId);
  }

  app.route('POST', '/v2/connect/:service/groups/:group/members', ({ account, params, body }) => {
    const g = group(account, params);
    generation(g, body);
    member(g, { profileId: body.profileId, priority: body.priority || 0, enabled: body.enabled !== false });
    return groupChanged(account, g);
  });

  app.route('PATCH', '/v2/connect/:service/groups/:group/members/:profile', ({ account, params, body }) => {
    const g = group(account, params);
    generation(g, body);
    const was = g.members.find((x) => x.profileId === params.profile);
    if (!was) throw new HttpError(404, 'not_found');
    member(g, Object.assign({}, was, body.priority != null ? { priority: body.priority } : {}, body.enabled != null ? { enabled: body.enabled } : {}));
    return groupChanged(account, g);
  });

  app.route('POST', '/v2/connect/codex/device/start', () => { throw new HttpError(503, 'provider-unreachable'); });
  app.route('POST', '/v2/connect/codex/device/poll', () => { throw new HttpError(503, 'provider-unreachable'); });
  app.route('GET', '/v2/connect/:service/profiles/:profile/usage', () => { throw new HttpError(404, 'not_found'); });
};

module.exports.nextCron = nextCron;
