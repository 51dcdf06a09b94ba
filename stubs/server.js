// Backend stand-in for the school's classroom server that the app talks to (core/ApiClient).
// Node.js, no npm packages: in-memory state seeded from seed.json beside this file, listening on
// 127.0.0.1 (port from the first argument or PORT, default 3847; 0 picks a free port). Paths and
// bodies follow the app's own calls in core/StudentActions.kt, core/TeacherActions.kt and
// core/DtoParser.kt. Errors answer non-2xx with {"error": "…"}.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const db = {
  school: seed.school,
  stages: seed.stages,
  teachers: seed.teachers.map((t) => ({ ...t, lastAssignmentId: null })),
  classrooms: seed.classrooms,
  students: seed.students.map((s) => ({ ...s })),
  assignments: seed.assignments,
  submissions: new Map(), // `${assignmentId}|${studentId}|${stageKey}` -> {content, mediaUrls, submittedAt, redo, redoReason}
  praises: [],
  lessons: new Map(), // assignmentId -> lesson
  media: new Map(), // id -> {mime, data}
  sessions: new Map(), // sid -> {kind, id}
};
let nextId = 1;
const newId = (prefix) => `${prefix}${Date.now().toString(36)}${(nextId++).toString(36)}`;
const now = () => new Date().toISOString();

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

// ── state helpers ─────────────────────────────────────────────
const subKey = (aid, sid, key) => `${aid}|${sid}|${key}`;
const stageKeys = () => db.stages.map((s) => s.key);

function lessonOf(assignment) {
  if (!db.lessons.has(assignment.id)) {
    db.lessons.set(assignment.id, {
      assignmentId: assignment.id, schoolId: db.school.id, castToken: crypto.randomBytes(6).toString('hex'),
      currentStageKey: 'board:blank', stageStartedAt: null, countdownMinutes: 0, closedAt: null,
      nudgeCount: 0, nudgeAt: null, updatedAt: now(),
    });
  }
  return db.lessons.get(assignment.id);
}

// Per stage: done (submitted, not sent back), redo (sent back), the current stage (first not done)
// and whether the student may edit it (not after the current one, not while the lesson is closed).
function progress(assignment, student) {
  const closed = lessonOf(assignment).closedAt != null;
  const rows = db.stages.map((st) => {
    const sub = db.submissions.get(subKey(assignment.id, student.id, st.key));
    return { st, sub, done: !!sub && !sub.redo, redo: !!sub && sub.redo };
  });
  let current = rows.findIndex((r) => !r.done);
  const allDone = current < 0;
  if (allDone) current = rows.length - 1;
  rows.forEach((r, i) => { r.canEdit = !closed && i <= current; r.current = !allDone && i === current; });
  return { rows, currentKey: rows[current].st.key, doneCount: rows.filter((r) => r.done).length };
}

const praisesOf = (aid, sid) => db.praises
  .filter((p) => p.assignmentId === aid && (sid == null || p.studentId === sid))
  .slice().reverse();
const publicPraise = (p) => ({ id: p.id, kind: p.kind, note: p.note, createdAt: p.createdAt });

// ── request plumbing ──────────────────────────────────────────
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function jsonBody(buf) {
  if (!buf.length) return {};
  try { return JSON.parse(buf.toString('utf8')); } catch { return fail(400, '请求格式不正确'); }
}

// multipart/form-data: fields (repeated names collected in arrays) and files.
function multipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) fail(400, '请求格式不正确');
  const boundary = Buffer.from(`--${m[1] || m[2]}`);
  const fields = {};
  const files = [];
  let pos = buf.indexOf(boundary);
  while (pos >= 0) {
    const start = pos + boundary.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(boundary, start);
    if (next < 0) break;
    const part = buf.slice(start + 2, next - 2); // skip CRLF after boundary and before the next one
    const headEnd = part.indexOf('\r\n\r\n');
    const head = part.slice(0, headEnd).toString('utf8');
    const data = part.slice(headEnd + 4);
    const name = /name="([^"]*)"/i.exec(head)?.[1];
    const filename = /filename="([^"]*)"/i.exec(head)?.[1];
    if (filename != null) {
      files.push({ name, filename, mime: /content-type:\s*([^\r\n]+)/i.exec(head)?.[1] || 'application/octet-stream', data });
    } else if (name) {
      (fields[name] = fields[name] || []).push(data.toString('utf8'));
    }
    pos = next;
  }
  return { fields, files };
}

function cookies(req) {
  const out = {};
  (req.headers.cookie || '').split(';').forEach((p) => {
    const i = p.indexOf('=');
    if (i > 0) out[p.slice(0, i).trim()] = p.slice(i + 1).trim();
  });
  return out;
}

function session(ctx, kind) {
  const s = db.sessions.get(cookies(ctx.req).sid);
  if (!s || s.kind !== kind) fail(401, '请先登录');
  const list = kind === 'student' ? db.students : db.teachers;
  const who = list.find((x) => x.id === s.id);
  if (!who) fail(401, '账号不存在，请重新登录');
  return who;
}

function startSession(ctx, kind, id) {
  const sid = crypto.randomBytes(16).toString('hex');
  db.sessions.set(sid, { kind, id });
  ctx.setCookie = `sid=${sid}; Path=/; HttpOnly`;
}

function endSession(ctx) {
  db.sessions.delete(cookies(ctx.req).sid);
  ctx.setCookie = 'sid=; Path=/; Max-Age=0';
}

const classroomByCode = (code) => {
  const c = String(code || '').trim().toUpperCase();
  return db.classrooms.find((room) => room.inviteCode === c) || fail(404, '没有找到这个班级码，请核对后再试');
};
const roomRef = (room) => ({ id: room.id, name: room.name, inviteCode: room.inviteCode });
const studentInfo = (s) => ({ id: s.id, name: s.name, classroomId: s.classroomId, schoolId: db.school.id });
const assignmentInfo = (a) => ({ id: a.id, title: a.title, suggestedHours: a.suggestedHours, publishedAt: a.publishedAt });

function studentAssignment(student, id) {
  const a = db.assignments.find((x) => x.id === id && x.classroomId === student.classroomId && x.publishedAt);
  return a || fail(404, '没有找到这个任务');
}

function teacherAssignment(teacher, id) {
  const a = db.assignments.find((x) => x.id === id);
  const room = a && db.classrooms.find((c) => c.id === a.classroomId);
  if (!room || room.teacherId !== teacher.id) fail(404, '没有找到这个任务');
  return { a, room };
}

function classStudent(room, id) {
  return db.students.find((s) => s.id === id && s.classroomId === room.id) || fail(404, '没有找到这个学生');
}

function checkStage(key) {
  if (!stageKeys().includes(key)) fail(400, '没有这个环节');
  return key;
}

// ── student routes ────────────────────────────────────────────
function roster(ctx) {
  const room = classroomByCode(ctx.body.inviteCode);
  const students = db.students.filter((s) => s.classroomId === room.id).map((s) => ({ id: s.id, name: s.name }));
  return { classroom: roomRef(room), students };
}

function studentLogin(ctx) {
  const { inviteCode, password, register } = ctx.body;
  const room = classroomByCode(inviteCode);
  const name = String(ctx.body.name || '').trim();
  let student;
  if (register) {
    if (!name) fail(400, '请填写姓名');
    student = { id: newId('s'), name, classroomId: room.id };
    if (password) student.password = String(password);
    db.students.push(student);
  } else {
    const same = db.students.filter((s) => s.classroomId === room.id && s.name === name);
    if (!same.length) fail(404, '名单里没有这个名字');
    if (password) {
      student = same.find((s) => s.password === String(password));
      if (!student) fail(403, '密码不对，请再试一次');
    } else {
      student = same.length === 1 && !same[0].password ? same[0] : null;
      if (!student) fail(403, '这个名字需要密码');
    }
  }
  startSession(ctx, 'student', student.id);
  return { ok: true, student: studentInfo(student) };
}

function studentHome(ctx) {
  const student = session(ctx, 'student');
  const assignments = db.assignments
    .filter((a) => a.classroomId === student.classroomId && a.publishedAt)
    .map(assignmentInfo);
  return { student: studentInfo(student), assignments };
}

function studentLogout(ctx) {
  endSession(ctx);
  return { ok: true };
}

function deleteStudent(ctx) {
  const student = session(ctx, 'student');
  db.students = db.students.filter((s) => s.id !== student.id);
  for (const key of [...db.submissions.keys()]) if (key.split('|')[1] === student.id) db.submissions.delete(key);
  db.praises = db.praises.filter((p) => p.studentId !== student.id);
  for (const [sid, s] of [...db.sessions]) if (s.kind === 'student' && s.id === student.id) db.sessions.delete(sid);
  endSession(ctx);
  return { ok: true };
}

function board(ctx) {
  const student = session(ctx, 'student');
  const a = studentAssignment(student, ctx.query.get('assignmentId'));
  const p = progress(a, student);
  return {
    assignment: assignmentInfo(a),
    student: { id: student.id, name: student.name },
    currentKey: p.currentKey,
    doneCount: p.doneCount,
    praises: praisesOf(a.id, student.id).map(publicPraise),
    stages: p.rows.map((r) => ({
      key: r.st.key, title: r.st.title, hint: r.st.hint, canEdit: r.canEdit, done: r.done, redo: r.redo,
      redoReason: r.redo ? r.sub.redoReason : '', content: r.sub ? r.sub.content : '', mediaUrls: r.sub ? r.sub.mediaUrls : [],
    })),
  };
}

function boardSubmit(ctx) {
  const student = session(ctx, 'student');
  const { fields, files } = multipart(ctx.raw, ctx.req.headers['content-type']);
  const field = (n) => (fields[n] || [])[0] || '';
  const a = studentAssignment(student, field('assignmentId'));
  const stageKey = checkStage(field('stageKey'));
  const content = field('content').trim();
  if (!content) fail(400, '请先写下内容再提交');
  if (lessonOf(a).closedAt) fail(403, '已经下课，暂时不能提交');
  const row = progress(a, student).rows.find((r) => r.st.key === stageKey);
  if (!row.canEdit) fail(403, '这个环节还没解锁，先完成前面的环节');
  const media = files.filter((f) => f.name === 'media' && f.data.length);
  const urls = media.map((f) => {
    const id = newId('m');
    db.media.set(id, { mime: f.mime, data: f.data });
    return `http://${ctx.req.headers.host}/media/${id}`;
  });
  const before = progress(a, student).doneCount;
  db.submissions.set(subKey(a.id, student.id, stageKey), {
    content, mediaUrls: (fields.keepMedia || []).concat(urls), submittedAt: now(), redo: false, redoReason: '',
  });
  const after = progress(a, student).doneCount;
  // New work earns 10, a photo 5 more, an update of done work 2.
  const xpGain = (row.done ? 2 : 10) + (urls.length ? 5 : 0);
  const newBadges = before < db.stages.length && after === db.stages.length ? ['探究闭环'] : [];
  return { ok: true, assignmentId: a.id, stageKey, xpGain, newBadges, error: null };
}

function studentPulse(ctx) {
  const student = session(ctx, 'student');
  const a = studentAssignment(student, ctx.query.get('assignmentId'));
  const p = progress(a, student);
  const resets = p.rows.filter((r) => r.redo)
    .map((r) => ({ stageKey: r.st.key, reason: r.sub.redoReason, createdAt: r.sub.redoAt }));
  return { resets, praises: praisesOf(a.id, student.id).map(publicPraise), doneCount: p.doneCount };
}

// ── teacher routes ────────────────────────────────────────────
function teacherLogin(ctx) {
  const email = String(ctx.body.email || '').trim().toLowerCase();
  const teacher = db.teachers.find((t) => t.email === email && t.password === ctx.body.password);
  if (!teacher) fail(403, '邮箱或密码不正确');
  startSession(ctx, 'teacher', teacher.id);
  return { ok: true, teacher: { id: teacher.id, name: teacher.name } };
}

function teacherHome(ctx) {
  const teacher = session(ctx, 'teacher');
  const rooms = db.classrooms.filter((c) => c.teacherId === teacher.id);
  const last = teacher.lastAssignmentId && db.assignments.find((a) => a.id === teacher.lastAssignmentId);
  const lastRoom = last && rooms.find((c) => c.id === last.classroomId);
  return {
    teacher: { id: teacher.id, name: teacher.name, schoolId: db.school.id, schoolName: db.school.name },
    resume: lastRoom ? { assignmentId: last.id, title: last.title, classroomName: lastRoom.name, inviteCode: lastRoom.inviteCode } : null,
    classrooms: rooms.map((room) => ({
      room: roomRef(room),
      assignments: db.assignments.filter((a) => a.classroomId === room.id && a.publishedAt)
        .map((a) => ({ id: a.id, title: a.title, publishedAt: a.publishedAt })),
    })),
  };
}

function consoleProgress(ctx) {
  const teacher = session(ctx, 'teacher');
  const { a, room } = teacherAssignment(teacher, ctx.query.get('assignmentId'));
  teacher.lastAssignmentId = a.id;
  const lesson = lessonOf(a);
  const rows = db.students.filter((s) => s.classroomId === room.id).map((s) => {
    const p = progress(a, s);
    return {
      studentId: s.id, name: s.name, doneCount: p.doneCount,
      cells: p.rows.map((r) => ({
        stageKey: r.st.key,
        state: r.done ? 'done' : r.redo ? 'redo' : r.current ? 'todo' : 'locked',
        submittedAt: r.sub ? r.sub.submittedAt : null,
        hasMedia: !!r.sub && r.sub.mediaUrls.length > 0,
      })),
    };
  });
  const closed = rows.filter((r) => r.doneCount === db.stages.length).length;
  const redo = rows.filter((r) => r.cells.some((c) => c.state === 'redo')).length;
  return {
    assignment: { id: a.id, title: a.title },
    classroom: roomRef(room),
    stageOrder: stageKeys(),
    matrix: { rows, summary: { closedCount: closed, inProgressCount: rows.length - closed - redo, redoStudentCount: redo } },
    lesson: { ...lesson, castUrl: `http://${ctx.req.headers.host}/cast/${lesson.castToken}` },
    praises: praisesOf(a.id, null),
  };
}

function praise(ctx) {
  const teacher = session(ctx, 'teacher');
  const { a, room } = teacherAssignment(teacher, ctx.body.assignmentId);
  const student = classStudent(room, ctx.body.studentId);
  if (!['star', 'sticker'].includes(ctx.body.kind)) fail(400, '不支持这种表扬');
  const note = ctx.body.kind === 'sticker' ? '贴纸表扬' : '小星星';
  db.praises.push({ id: newId('p'), assignmentId: a.id, studentId: student.id, kind: ctx.body.kind, note, createdAt: now() });
  return { ok: true };
}

function reset(ctx) {
  const teacher = session(ctx, 'teacher');
  const { a, room } = teacherAssignment(teacher, ctx.body.assignmentId);
  const student = classStudent(room, ctx.body.studentId);
  const sub = db.submissions.get(subKey(a.id, student.id, checkStage(ctx.body.stageKey)));
  if (!sub) fail(400, '这个环节还没有提交，不能打回');
  const reason = String(ctx.body.reason || '').trim();
  if (!reason) fail(400, '请选择打回原因');
  Object.assign(sub, { redo: true, redoReason: reason, redoAt: now() });
  return { ok: true };
}

function lessonUpdate(ctx, change) {
  const teacher = session(ctx, 'teacher');
  const { a } = teacherAssignment(teacher, ctx.body.assignmentId);
  const lesson = lessonOf(a);
  change(lesson);
  lesson.updatedAt = now();
  return { ok: true };
}

const nudge = (ctx) => lessonUpdate(ctx, (l) => { l.nudgeCount += 1; l.nudgeAt = now(); });

const lessonBoard = (ctx) => lessonUpdate(ctx, (l) => {
  const key = String(ctx.body.currentStageKey || '');
  const minutes = Number(ctx.body.countdownMinutes);
  if (!key) fail(400, '请选择要显示的内容');
  if (!Number.isInteger(minutes) || minutes < 0 || minutes > 40) fail(400, '倒计时应在 0 到 40 分钟之间');
  Object.assign(l, { currentStageKey: key, countdownMinutes: minutes, stageStartedAt: now() });
});

const castClose = (ctx) => lessonUpdate(ctx, (l) => {
  if (ctx.body.action === 'close') l.closedAt = now();
  else if (ctx.body.action === 'open') l.closedAt = null;
  else fail(400, '不支持的操作');
});

// ── routing ───────────────────────────────────────────────────
const routes = {
  'POST /api/classroom/roster': roster,
  'POST /api/classroom/student-login': studentLogin,
  'GET /api/classroom/student-home': studentHome,
  'DELETE /api/classroom/student-home': studentLogout,
  'DELETE /api/classroom/student-account': deleteStudent,
  'GET /api/classroom/board': board,
  'POST /api/classroom/board-submit': boardSubmit,
  'GET /api/classroom/student-pulse': studentPulse,
  'POST /api/auth/login': teacherLogin,
  'GET /api/classroom/teacher-home': teacherHome,
  'GET /api/classroom/progress': consoleProgress,
  'POST /api/classroom/praise': praise,
  'POST /api/classroom/reset': reset,
  'POST /api/classroom/nudge': nudge,
  'POST /api/classroom/lesson-board': lessonBoard,
  'POST /api/classroom/cast-close': castClose,
};

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const send = (status, payload, headers = {}) => {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
    res.end(JSON.stringify(payload));
  };
  try {
    const raw = await readBody(req);
    const media = /^\/media\/([\w]+)$/.exec(url.pathname);
    if (req.method === 'GET' && media) {
      const m = db.media.get(media[1]) || fail(404, '没有找到这张照片');
      res.writeHead(200, { 'Content-Type': m.mime });
      return res.end(m.data);
    }
    const handler = routes[`${req.method} ${url.pathname}`] || fail(404, '接口不存在');
    const isJson = /json/i.test(req.headers['content-type'] || '');
    const ctx = { req, raw, query: url.searchParams, body: isJson ? jsonBody(raw) : {}, setCookie: null };
    const result = handler(ctx);
    send(200, result, ctx.setCookie ? { 'Set-Cookie': ctx.setCookie } : {});
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(e instanceof HttpError ? e.status : 500, { error: e instanceof HttpError ? e.message : '服务器出错了' });
  }
});

const port = Number(process.argv[2] ?? process.env.PORT ?? 3847);
server.listen(port, '127.0.0.1', () => {
  console.log(`classroom stub listening on http://127.0.0.1:${server.address().port}`);
});
