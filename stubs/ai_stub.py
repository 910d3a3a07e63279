#!/usr/bin/env python3
"""Stand-in for the outside AI service: a small OpenAI-compatible chat server on loopback.

Not the real provider. It serves POST /v1/chat/completions on 127.0.0.1:11434 (the app's preset
"本地 Ollama") and computes each reply from the request:
- question writing (the system message asks for a JSON array): N arithmetic questions, N taken from
  "共 N 道题" in the user message, of the types the system message lists, each answer computed;
- grading (the system message asks for a score): the score is the share of the reference answer's
  characters that the student's answer holds, "对" at 60 or more, with a one-line feedback;
- anything else: a short reply to the user message.
Python 3 standard library only. Usage: python3 stubs/ai_stub.py [port]
"""
import json
import random
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LETTERS = "ABCD"


def arithmetic(rng):
    a, b = rng.randint(2, 50), rng.randint(2, 50)
    op = rng.choice("+-×")
    value = a + b if op == "+" else a - b if op == "-" else a * b
    return f"{a} {op} {b}", value


def make_question(kind, topic, rng):
    expr, value = arithmetic(rng)
    stars = min(5, 1 + len(str(abs(value))))
    q = {"type": kind, "subject": "数学", "stars": stars, "options": [],
         "analysis": f"{expr} = {value}"}
    if kind == "single":
        options = [value] + rng.sample([value + d for d in (-10, -2, -1, 1, 2, 10)], 3)
        rng.shuffle(options)
        q["stem"] = f"（{topic}）{expr} = ?"
        q["options"] = [str(o) for o in options]
        q["answer"] = LETTERS[options.index(value)]
    elif kind == "multi":
        numbers = rng.sample(range(1, 40), 4)
        if all(n % 2 for n in numbers):
            numbers[rng.randrange(4)] += 1
        q["stem"] = f"【多选】（{topic}）下列哪些数是偶数？"
        q["options"] = [str(n) for n in numbers]
        q["answer"] = ",".join(LETTERS[i] for i, n in enumerate(numbers) if n % 2 == 0)
        q["analysis"] = "能被 2 整除的数是偶数。"
    elif kind == "judge":
        shown = value if rng.random() < 0.5 else value + rng.choice((-1, 1))
        q["stem"] = f"（{topic}）{expr} = {shown}"
        q["answer"] = "对" if shown == value else "错"
    elif kind == "blank":
        q["stem"] = f"（{topic}）{expr} = ____"
        q["answer"] = str(value)
    else:
        q["stem"] = f"（{topic}）请写出 {expr} 的计算结果，并说一说你是怎么算的。"
        q["answer"] = f"{expr} 的结果是 {value}"
    return q


def write_questions(system, user):
    asked = re.search(r"共\s*(\d+)\s*道题", user)
    count = int(asked.group(1)) if asked else 1
    kinds = re.findall(r'"(\w+)"\(', system) or ["single"]
    # single and judge first, the others now and then
    order = [k for k in ("single", "judge", "single", "judge") if k in kinds] + kinds
    topic = re.sub(r"（共\s*\d+\s*道题）", "", user).strip() or "练习"
    rng = random.Random(f"{user}|{time.time()}")
    return json.dumps([make_question(order[i % len(order)], topic, rng) for i in range(count)], ensure_ascii=False)


def field(user, name):
    m = re.search(name + r"：(.*)", user)
    return m.group(1).strip() if m else ""


def grade(user):
    reference = re.sub(r"[\W_]", "", field(user, "参考答案"))
    student = field(user, "学生答案")
    held = sum(1 for ch in reference if ch in student)
    score = round(100 * held / len(reference)) if reference else 0
    verdict = "对" if score >= 60 else "错"
    feedback = "答得很好，继续保持！" if score >= 60 else f"和参考答案比还差一些（{score} 分），再想想吧。"
    return json.dumps({"score": score, "verdict": verdict, "feedback": feedback}, ensure_ascii=False)


def reply(system, user):
    if "JSON 数组" in system:
        return write_questions(system, user)
    if "score" in system and "学生答案" in user:
        return grade(user)
    asked = re.search(r"请回复[：:]\s*(.+)", user)
    return asked.group(1).strip() if asked else f"收到：{user[:100]}"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.send_json(404, {"error": {"message": "not found"}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            messages = body.get("messages", [])
            system = "\n".join(m.get("content", "") for m in messages if m.get("role") == "system")
            user = "\n".join(m.get("content", "") for m in messages if m.get("role") == "user")
        except (ValueError, AttributeError) as e:
            return self.send_json(400, {"error": {"message": f"bad request: {e}"}})
        content = reply(system, user)
        self.send_json(200, {
            "id": f"chatcmpl-{int(time.time() * 1000)}", "object": "chat.completion", "created": int(time.time()),
            "model": body.get("model", ""),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
        })

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 11434
    print(f"AI stand-in on http://127.0.0.1:{port}/v1/chat/completions", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
